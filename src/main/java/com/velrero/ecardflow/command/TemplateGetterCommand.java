/*
 * Downloads every "DefaultTemplates" package from the cloud, bypassing the query cache, and skips
 * any package whose md5 matches the one last stored locally. The rest are unzipped into a map of
 * entry name to bytes. The meta.json entry lists the templates: each gets its bytes from the zip
 * entry of the same name and is saved to local storage, saved again under a legacy key when it has
 * one, and added to the in-memory TemplateCache. The package md5 is stored only after all its
 * templates are saved, so a failure partway makes the package run again next time. Any exception
 * aborts the whole run, including the packages not yet reached.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.AbstractCommand;
import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.dto.Template;
import com.velrero.ecardflow.dto.TemplateList;
import com.velrero.ecardflow.system.TemplateCache;
import com.velrero.ecardflow.util.ZipUtil;
import com.google.gson.Gson;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads the default card templates and stores them locally.
 * Each package is a zip file containing the templates and a meta.json descriptor.
 */
public class TemplateGetterCommand extends AbstractCommand<Void,Void> {

    private static final String TAG = TemplateGetterCommand.class.getName();
    /**
     * Keys are built with String.format; e.g. package "basic" gives "LAST_MD5_PACKAGE:basic".
     */
    private static final String LAST_MD5_PACKAGE_PREFIX = "LAST_MD5_PACKAGE:%s";
    private static final String STORAGE_PREFIX = "CARD_TPL_DEF:%s";
    private static final String STORAGE_LEGACY_PREFIX = "CARD_TPL_LEG:%s";
    /**
     * Shared across packages in one run: it is cleared for each package, then replaced by that
     * package's unzipped map.
     */
    private Map<String, byte[]> files;

    public TemplateGetterCommand() {
        name = "TemplateGetterCommand";
    }

    @Override
    public Boolean isCancelable() {
        return Boolean.FALSE;
    }

    @Override
    public Void execute(Void parameter) {
        Log.d(TAG, "TemplateGetterCommand:execute");
        files = new HashMap<String,byte[]>();
        try  {
            TemplateCache templateCache = TemplateCache.getInstance(Application.getInstance());
            IStorage storage = Application.getInstance().getLocalStorage();

            ParseQuery< ParseObject> query = new ParseQuery<ParseObject>("DefaultTemplates");
            // Always goes to the network, so a changed md5 on the server is seen.
            query.setCachePolicy(ParseQuery.CachePolicy.IGNORE_CACHE);
            List<ParseObject> list = query.find();
            if(list!=null && list.size()>0) {
                Log.d(TAG,"DefaultTemplates found....");

                for(Object packageObject : list) {
                    files.clear();
                    ParseObject cardPackage = (ParseObject) packageObject;
                    String name = (String) cardPackage.get("name");
                    Log.i(TAG,"Package found :"+name);
                    String md5pack = (String)cardPackage.get("md5");
                    String key = String.format(LAST_MD5_PACKAGE_PREFIX, name);
                    // Null when this package has never been processed, which sends it on to
                    // processing.
                    String md5 = storage.get(key);
                    // Skip packages already processed with the same checksum
                    if(md5!=null && md5.equals(md5pack)) {
                        continue;
                    }
                    Log.i(TAG,"Package to proccess:"+name);

                    // Downloads the package synchronously and holds the whole zip in memory.
                    files = ZipUtil.readZipFile(cardPackage.getParseFile("package").getData());
                    byte[] metafile = files.get("meta.json");
                    if(metafile!=null) {
                        Log.d(TAG,"Meta file:"+new String(metafile));
                        ByteArrayInputStream is = new ByteArrayInputStream(metafile);
                        Gson gson = new Gson();
                        Reader reader = new InputStreamReader(is);
                        TemplateList tList = gson.fromJson(reader, TemplateList.class);
                        for (Template t : tList.getTemplates()) {
                            String storageKey = String.format(STORAGE_PREFIX, t.getTemplateName());
                            Log.d(TAG,"Processing template:"+t.getTemplateName());
                            // If the zip has no entry with this name, the template is saved with
                            // null bytes.
                            t.setTemplate(files.get(t.getTemplateName()));
                            storage.save(storageKey, t);

                            if(t.getLegacyName()!=null) {
                                Log.d(TAG,"Card has legacy version..saving..");
                                // e.g. legacy name "old" gives "CARD_TPL_LEG:old"; the same
                                // Template object is stored under both keys.
                                storageKey =(String.format(STORAGE_LEGACY_PREFIX, t.getLegacyName()));
                                storage.save(storageKey, t);
                            }

                            templateCache.add(t);
                            Log.d(TAG, "Adding template with key:" + t.getTemplateName().trim());
                            Log.i(TAG, "key saved");
                        }

                        // Reached only when meta.json exists, so a package without one is
                        // downloaded again on every run.
                        storage.save(key,md5pack);
                    }
                    else {
                        Log.e(TAG, "No meta file found..");
                    }
                }
            }
            else {
                Log.d(TAG,"No templates found....");
            }
        }
        catch(Exception e) {
            Log.e(TAG, e.getMessage(),e);
        }
        // Always returns null; callers cannot tell from the result whether anything failed.
        return null;
    }
}
