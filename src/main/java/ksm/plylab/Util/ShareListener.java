/*
 * Handles a preference click by offering a plain-text share message through the system chooser,
 * launched from the owning settings activity.
 */
package ksm.plylab.Util;

import android.content.Intent;
import android.preference.Preference;

final class ShareListener implements Preference.OnPreferenceClickListener {
	final KsmPreferenceActivity activity;

	ShareListener(KsmPreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Gaia 3D live wallpaper");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out this cool wallaper: Gaia 3D live wallpaper!, https://play.google.com/store/apps/details?id=ksm.plylab.Gaiawllp");

        String title = "Tell a friend about this cool App: Gaia 3D live wallpaper!";
        Intent chooser = Intent.createChooser(sendIntent, title);
        activity.startActivity(chooser);
		// Returning true marks the click as handled, so no default handling runs for the
		// preference.
		return true;
	}
}
