/*
 * Holds the base content URI, built from the content scheme and the provider authority, that the
 * table URIs extend.
 */
package ralvolia.clearingapp.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class ClearingContract implements BaseColumns {

	public static final Uri CONTENT_URI = new Uri.Builder().scheme(
			ContentResolver.SCHEME_CONTENT).authority(
			"uplicali.ralvolia.ClearingProvider").build();

}
