/*
 * Abstract base for a content provider that keeps a separate inTransaction flag per calling
 * thread.
 */
package com.mivorio.dev137436.app459684;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
