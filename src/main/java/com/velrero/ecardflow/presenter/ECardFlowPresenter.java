/*
 * Picks the view the app opens on and starts a TemplateGetterCommand through the CommandManager on
 * every call. While no templates are stored locally, it returns a splash view and attaches a
 * callback that fires the splash event once the fetch succeeds. Otherwise it returns a splash,
 * home or login view depending on authentication and initialization state.
 */
package com.velrero.ecardflow.presenter;

import com.soltevex.command.Command;
import com.soltevex.command.CommandManager;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.InitializerManager;
import com.velrero.ecardflow.command.TemplateGetterCommand;
import com.velrero.ecardflow.dto.Template;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.velrero.ecardflow.views.IMainView;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.LoginFragment;
import com.velrero.ecardflow.views.impl.SplashFragment;
import com.parse.ParseUser;

import java.util.List;

public class ECardFlowPresenter {

    private static final String TAG = ECardFlowPresenter.class.getName();

    /**
     * Same as getMainView(String) with no name, so the home view's name is read from the current
     * Parse user.
     */
    public IMainView getMainView() {
        return getMainView(null);
    }

    public IMainView getMainView(String userName) {
        IMainView result;

        //validate if the template sync is done
        List<Template> templates = Application.getInstance().getLocalStorage().getLike("CARD_TPL_DEF");
        // Sync counts as done only when the local store returns a non-null, non-empty list for the
        // template key. A null or zero-size list sends the user to the splash view.
        boolean isTemplateSyncDone = templates != null && templates.size()!=0;

        TemplateGetterCommand getTemplatesInServer = new TemplateGetterCommand();

        if(!isTemplateSyncDone) {
            getTemplatesInServer.setCommandCallback(new Command.CommandCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                     AppEventHelper.triggerSplashEvent();
                }

                @Override
                public void onFailure() {
                    Log.d(TAG, "Can't perform synchronization!");
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "Can't perform synchronization!");
                }
            });

            CommandManager.getInstance(Application.getInstance()).run(getTemplatesInServer, null);
            result = new SplashFragment();
        } else {
            // In this branch the fetch runs with no callback set in this method, so its result
            // does not affect the view chosen below.
            CommandManager.getInstance(Application.getInstance()).run(getTemplatesInServer, null);
            if (Application.getInstance().isAnyUserAuthenticated()) {
                Log.d(TAG, "USER IS AUTHENTICATED!");

                if (InitializerManager.getInstance().initialization()) {
                    Log.d(TAG, "USER APP INITIALIZATION");
                    result = new SplashFragment();
                } else {
                    Log.d(TAG, "USER APP HOME");
                    ParseUser user = ParseUser.getCurrentUser();
                    String name = userName;

                    // A supplied name wins. Otherwise the name is read from the current user, and
                    // any exception there, such as from a null user or a non-String value, is
                    // logged and leaves name null, which selects the no-argument HomeFragment.
                    if (name == null) {
                        try {
                            name = (String) user.get("name");
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                        }
                    }

                    result = (name == null) ? new HomeFragment(): new HomeFragment(name);
                }
            } else {
                result = new LoginFragment();
            }
        }
        return result;
    }
}
