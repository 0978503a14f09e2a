/*
 * Abstract content provider base holding a ThreadLocal Boolean, so each calling thread sees its
 * own inTransaction value.
 */
package com.SoldeDex.andapps14;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
