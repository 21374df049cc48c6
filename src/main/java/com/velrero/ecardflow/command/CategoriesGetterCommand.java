/*
 * Loads all "CouponCategory" records with their parent included and maps each one to a Category
 * with its id, name and parent id. Returns null when the query fails or returns null, and an empty
 * list when there are no categories.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.dto.Category;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class CategoriesGetterCommand extends NetCommand<String, List<Category>> {


    private static final String TAG = CategoriesGetterCommand.class.getName();

    public CategoriesGetterCommand() {
        // The name is fixed as "ID_" plus this class's canonical name, so all instances share it.
        name = "ID_" + CategoriesGetterCommand.class.getCanonicalName();
    }

    @Override
    public List<Category> execute(String input) {

        Log.d(TAG, "Finding Categories");
        List<Category> categoryListResult = null;

        ParseQuery<ParseObject> query = new ParseQuery<>("CouponCategory");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        // Fetching the parent in the same query lets its objectId be read below without another
        // request.
        query.include("CouponCategoryParent");


        try {
            List<ParseObject> parseCategories = query.find();
            if (parseCategories != null) {
                Log.d(TAG, "Query return is not null...");
                categoryListResult = new ArrayList<>();
                for (ParseObject parseObject : parseCategories) {
                    Category category = new Category();
                    category.setId(parseObject.getObjectId());
                    category.setName(parseObject.getString("name"));
                    ParseObject parseObjectParent = parseObject.getParseObject("CouponCategoryParent");
                    // A category with no parent gets a null parentId.
                    category.setParentId(parseObjectParent == null ? null : parseObjectParent.getObjectId());
                    categoryListResult.add(category);
                }

            } else {
                Log.w(TAG, "Query return null");
            }

        } catch (ParseException e) {
            Log.e(TAG, "Query error", e);
        }
        return categoryListResult;
    }

}
