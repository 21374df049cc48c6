/*
 * Downloads card background templates that are not yet in local storage from an S3 bucket. It
 * lists the objects under the default card prefix. For each key missing from storage, it fetches
 * the file and builds a Template from its bytes, URL and x-amz-meta headers. It saves the Template
 * under a definition key, and also under a legacy key when a legacy name is given, then adds it to
 * the TemplateCache. All failures are logged, and the command always returns null.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.AbstractCommand;
import com.soltevex.logger.Log;
import com.soltevex.s3.S3Manager;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.dto.Template;
import com.velrero.ecardflow.system.TemplateCache;

import java.util.List;

public class CardTemplateS3GetterCommand extends AbstractCommand<Void, Void> {


    private static final String TAG = CardTemplateS3GetterCommand.class.getName();
    /**
     * Storage key formats: %s takes the full object address for definitions and the legacy name
     * for legacy entries.
     */
    private static final String STORAGE_PREFIX = "CARD_TPL_DEF:%s";
    private static final String STORAGE_LEGACY_PREFIX = "CARD_TPL_LEG:%s";

    private static final String AMZ_AWS = "http://s3.amazonaws.com";
    private static final String AMAZON_S3_BUCKET="/ecardflow";

    public CardTemplateS3GetterCommand() {
        name = "CardTemplateS3GetterCommand";
    }


    @Override
    public Boolean isCancelable() {
        return false;
    }

    @Override
    public Void execute(Void input) {

        Log.d(TAG, "CardTemplateS3GetterCommand:execute");

        try {


            TemplateCache templateCache = TemplateCache.getInstance(Application.getInstance());
            final S3Manager s3Manager = new S3Manager();
            s3Manager.setKeyId("YOUR_AWS_ACCESS_KEY_ID");
            s3Manager.setKey("YOUR_AWS_SECRET_ACCESS_KEY");


            // With delimiter "/", S3 lists only the keys directly under the prefix and groups keys
            // that have a further "/" into common prefixes instead.
            String filter = "?prefix=background/default/card&delimiter=/";
            List<S3Manager.Content> result = s3Manager.listBucket(AMAZON_S3_BUCKET, filter);
            if (result != null) {
                IStorage storage = Application.getInstance().getLocalStorage();
                for (S3Manager.Content content : result) {
                    // The key joins AMZ_AWS, the bucket path, "/" and the object key. So object
                    // "background/default/card1.png" is stored under "CARD_TPL_DEF:" followed by
                    // that full address.
                    String key = String.format(STORAGE_PREFIX, AMZ_AWS + AMAZON_S3_BUCKET+"/"+ content.getKey());
                    Template template = storage.get(key);
                    Log.i(TAG, key);
                    // A template already in storage is skipped entirely, so this run neither
                    // downloads it again nor adds it to the cache.
                    if (template == null) {
                        Log.i(TAG, "Download " + key);
                        S3Manager.S3File s3File = s3Manager.getFile(AMAZON_S3_BUCKET, content.getKey());
                        if (s3File != null) {
                            Log.i(TAG, "Downloaded " + s3File.getUrl());
                            Template templateNew = new Template();
                            String desc;
                            // Missing desc, font or color metadata defaults to an empty string,
                            // while a missing legacy header stays null.
                            if (s3File.getExtra().containsKey("x-amz-meta-desc")) {
                                desc = s3File.getExtra().get("x-amz-meta-desc");
                            } else {
                                desc = "";
                            }
                            String font;
                            if (s3File.getExtra().containsKey("x-amz-meta-font")) {
                                font = s3File.getExtra().get("x-amz-meta-font");
                            } else {
                                font = "";
                            }
                            String color;
                            if (s3File.getExtra().containsKey("x-amz-meta-color")) {
                                color = s3File.getExtra().get("x-amz-meta-color");
                            } else {
                                color = "";
                            }

                            String legacy;
                            if (s3File.getExtra().containsKey("x-amz-meta-legacy")) {
                                legacy = s3File.getExtra().get("x-amz-meta-legacy");
                            } else {
                                legacy = null;
                            }
                            if (legacy != null) {
                                templateNew.setLegacyName(legacy);
                            } else {
                                templateNew.setLegacyName(null);
                            }
                            templateNew.setName(desc);
                            templateNew.setFont(font);
                            templateNew.setFontColor(color);
                            templateNew.setTemplate(s3File.getBytes());
                            templateNew.setTemplateName(s3File.getUrl());
                            // The definition entry is saved before the legacy entry and the cache
                            // add. If an exception follows this point, the entry stays stored and
                            // is skipped on the next run.
                            storage.save(key, templateNew);
                            // A legacy name also stores the same template under "CARD_TPL_LEG:"
                            // plus that name, so a lookup by the legacy name finds it.
                            if (legacy != null) {
                                Log.d(TAG, "Card has legacy version..saving..");
                                String keyLegacy = String.format(STORAGE_LEGACY_PREFIX, legacy);
                                storage.save(keyLegacy, templateNew);

                            }
                            templateCache.add(templateNew);
                            Log.d(TAG, "Adding template with key:"+templateNew.getTemplateName().trim());
                            Log.i(TAG, "key saved");
                        } else {
                            Log.d(TAG, "s3File is null");
                        }
                    }


                }
            } else {
                Log.d(TAG, "Result was null");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }
}
