/*
 * Turns a text stream into a list of content provider operations and applies them as one batch to
 * the library authority. Subclasses implement parse to fill the list, and parseAndApply runs parse
 * first and then hands the whole list to the resolver in a single applyBatch call.
 */
package fi.selbenix.maggio.library.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.richiekit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

public abstract class AbstractHandler {

	protected ContentResolver mResolver;

	protected AbstractHandler(ContentResolver resolver) {
		mResolver = resolver;
	}

	public void parseAndApply(InputStream stream) throws IOException {
		parseAndApply(new InputStreamReader(stream));
	}

	/**
	 * An IOException from parse escapes before anything is applied. Failures while applying the
	 * batch are logged and not rethrown.
	 */
	public void parseAndApply(Reader reader) throws IOException {
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();

		parse(reader, batch);
		try {
			mResolver.applyBatch(LibraryContract.CONTENT_AUTHORITY, batch);
			Log.debug("applied batch of size " + batch.size());
		} catch (RemoteException e) {
			Log.error("applying batch failed", e);
		} catch (OperationApplicationException e) {
			Log.error("applying batch failed", e);
		}
	}

	protected abstract void parse(Reader reader, ArrayList<ContentProviderOperation> batch) throws IOException;
}
