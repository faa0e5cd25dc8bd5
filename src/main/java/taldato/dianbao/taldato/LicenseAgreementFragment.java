/*
 * Shows the license text from a raw resource in a read-only text box, and copies the whole text to
 * the clipboard on a long press, then confirms with a toast. While its view exists, the fragment
 * is stored in the static MainActivity.licenseAgreementFragment.
 */
package taldato.dianbao.taldato;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import taldato.dianbao.R;

public class LicenseAgreementFragment extends Fragment{

  /**
   * Kept in a field so the long-click listener copies exactly the text that is on screen.
   */
  String licenseString;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.fragment_license_agreement,
        container, false);

    EditText licenseText = (EditText)rootView.findViewById(R.id.licenseText);
    licenseString = readLicenseFile();
    licenseText.setText(licenseString);
    // Without focus the text cannot be edited and brings up no keyboard, but long clicks still
    // reach the listener set below.
    licenseText.setFocusable(false);
    licenseText.setOnLongClickListener(new LicenseLongClickListener());

    MainActivity.licenseAgreementFragment = this;
    return rootView;
  }

  @Override
  public void onDestroyView() {
    if(MainActivity.getInstance() != null)
    {
      MainActivity.licenseAgreementFragment = null;
    }
    super.onDestroyView();
  }

  private String readLicenseFile()
  {
    // Relies on MainActivity.getInstance() returning a live activity at the time the view is
    // created.
    return MainActivity.getInstance().readRawResource(R.raw.license);
  }

  private class LicenseLongClickListener implements View.OnLongClickListener{

    // Called when View is long-clicked
    @Override
    public boolean onLongClick(View v) {

      // Gets a handle to the clipboard service.
      ClipboardManager clipboard = (ClipboardManager)
          LicenseAgreementFragment.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

      // Creates a new text clip to put on the clipboard
      ClipData clip = ClipData.newPlainText("License agreement text",
          licenseString);

      // Set the clipboard's primary clip.
      clipboard.setPrimaryClip(clip);

      // The confirmation message comes from a string resource, so it follows the app's
      // translations.
      Toast.makeText(LicenseAgreementFragment.this.getContext(),
          LicenseAgreementFragment.this.getContext().getString(
              R.string.license_agreement_copied),
          Toast.LENGTH_LONG).show();

    // Returns true to indicate that the callback consumed the long click
      return true;
    }
  }
}
