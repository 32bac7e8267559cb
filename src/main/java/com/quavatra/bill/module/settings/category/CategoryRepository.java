/*
 * Builds the category list for one type (0 expense, otherwise income): the built-in names from
 * WriteBillActivity come first, numbered by position, followed by the stored custom categories of
 * that type.
 */
package com.quavatra.bill.module.settings.category;

import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.bill.module.bill.activity.WriteBillActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The categories of a type: the built-in ones, then the user's own.
 */
public class CategoryRepository {

    public static List<CategoryModel> getCategories(int type) {
        String[] names = type == 0 ? WriteBillActivity.expenseCategoryNames : WriteBillActivity.incomeCategoryNames;
        List<CategoryModel> categories = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            CategoryModel category = new CategoryModel();
            category.name = names[i];
            // Built-in icon numbers are 1-based positions, e.g. the first name gets 1, the same
            // numbering the jz_/sr_ drawables use.
            category.picIndex = i + 1;
            category.type = type;
            categories.add(category);
        }
        try {
            categories.addAll(DatabaseHelper.queryBuilder(CategoryModel.class).where().eq("type", type).query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return categories;
    }
}
