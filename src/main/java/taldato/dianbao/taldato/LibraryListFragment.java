/*
 * Shows a screen of nine library entries and opens the unit list filtered to the entry the user
 * taps. onCreateView picks a horizontal or vertical layout by orientation, then gives each image
 * button a LibraryOnClickListener holding a one-library ExtendedSearchParams. It also makes each
 * row container forward its touches to that button, so a tap anywhere on the row acts like a tap
 * on the button. The fragment stores itself in the static MainActivity.libraryListFragment once
 * its view is built, and clears that field in onDestroyView.
 */
package taldato.dianbao.taldato;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import taldato.dianbao.R;
import taldato.dianbao.state.ExtendedSearchParams;

public class LibraryListFragment extends Fragment{

  /**
   * Replays every touch on a row onto its image button, so the button's pressed state and click
   * handling run for touches anywhere in the row; whatever the button's dispatch returns tells the
   * row whether the event was consumed.
   */
  public class OnLibraryItemTouchListener implements View.OnTouchListener{
    ImageButton imageButton = null;

    public OnLibraryItemTouchListener(ImageButton imageButton)
    {
      this.imageButton = imageButton;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      return imageButton.dispatchTouchEvent(event);
    }
  }

  /**
   * Each instance builds its filter once, at construction, and hands that same object over on
   * every click of its button.
   */
  public class LibraryOnClickListener implements View.OnClickListener{
    ExtendedSearchParams extendedSearchParams = new ExtendedSearchParams();

    public LibraryOnClickListener(int libraryId)
    {
      // Narrows the filter to the single given library id; which button gets which id is fixed in
      // onCreateView.
      extendedSearchParams.AssignOnlyOneLibraryFilter(libraryId);
    }

    @Override
    public void onClick(View v) {
      // Passes the prepared filter to the activity, which opens the unit list for that one
      // library.
      MainActivity.getInstance().OpenUnitListFragment(extendedSearchParams);
    }
  }

  @Override
  public void onDestroyView() {
    saveStateToArguments();
    // The static reference is cleared only while an activity instance exists, and before the
    // framework tears down the view.
    if(MainActivity.getInstance() != null)
    {
      MainActivity.libraryListFragment = null;
    }
    super.onDestroyView();
  }

  private void saveStateToArguments() {
  }

  private void restoreStateFromArguments() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = null;
    // Both layouts are searched with the same ids below, so each one must define every button and
    // row id used in this method.
    if(MainActivity.OrientationIsLandscape())
    {
      rootView = inflater.inflate(R.layout.fragment_library_list_horizontal,
          container, false);
    }
    else
    {
      rootView = inflater.inflate(R.layout.fragment_library_list_vertical,
          container, false);
    }

    View backImageButton = rootView.findViewById(R.id.back_imagebutton);
    backImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The on-screen back button goes through the activity's normal back handling rather than
        // popping this fragment itself.
        MainActivity.getInstance().onBackPressed();
      }
    });

    ImageButton primaryLibraryImageButton = (ImageButton) rootView.findViewById(R.id.primaryLibraryImageButton);
    ImageButton juniorLibraryImageButton = (ImageButton) rootView.findViewById(R.id.juniorLibraryImageButton);
    ImageButton seniorLibraryImageButton = (ImageButton) rootView.findViewById(R.id.seniorLibraryImageButton);
    ImageButton cet4LibraryImageButton = (ImageButton) rootView.findViewById(R.id.cet4LibraryImageButton);
    ImageButton cet6LibraryImageButton = (ImageButton) rootView.findViewById(R.id.cet6LibraryImageButton);
    ImageButton greLibraryImageButton = (ImageButton) rootView.findViewById(R.id.greLibraryImageButton);
    ImageButton toeflLibraryImageButton = (ImageButton) rootView.findViewById(R.id.toeflLibraryImageButton);
    ImageButton toeicLibraryImageButton = (ImageButton) rootView.findViewById(R.id.toeicLibraryImageButton);
    ImageButton ieltsLibraryImageButton = (ImageButton) rootView.findViewById(R.id.ieltsLibraryImageButton);

    // The ids do not follow the order of the buttons: toeic gets 5, toefl 6, ielts 7 and gre 8.
    // Changing a number changes which library's units a button opens.
    primaryLibraryImageButton.setOnClickListener(new LibraryOnClickListener(0));
    juniorLibraryImageButton.setOnClickListener(new LibraryOnClickListener(1));
    seniorLibraryImageButton.setOnClickListener(new LibraryOnClickListener(2));
    cet4LibraryImageButton.setOnClickListener(new LibraryOnClickListener(3));
    cet6LibraryImageButton.setOnClickListener(new LibraryOnClickListener(4));
    greLibraryImageButton.setOnClickListener(new LibraryOnClickListener(8));
    toeflLibraryImageButton.setOnClickListener(new LibraryOnClickListener(6));
    toeicLibraryImageButton.setOnClickListener(new LibraryOnClickListener(5));
    ieltsLibraryImageButton.setOnClickListener(new LibraryOnClickListener(7));

    LinearLayout primaryLibraryItem = (LinearLayout) rootView.findViewById(R.id.primaryLibraryItem);
    LinearLayout juniorLibraryItem = (LinearLayout) rootView.findViewById(R.id.juniorLibraryItem);
    LinearLayout seniorLibraryItem = (LinearLayout) rootView.findViewById(R.id.seniorLibraryItem);
    LinearLayout cet4LibraryItem = (LinearLayout) rootView.findViewById(R.id.cet4LibraryItem);
    LinearLayout cet6LibraryItem = (LinearLayout) rootView.findViewById(R.id.cet6LibraryItem);
    LinearLayout greLibraryItem = (LinearLayout) rootView.findViewById(R.id.greLibraryItem);
    LinearLayout toeflLibraryItem = (LinearLayout) rootView.findViewById(R.id.toeflLibraryItem);
    LinearLayout toeicLibraryItem = (LinearLayout) rootView.findViewById(R.id.toeicLibraryItem);
    LinearLayout ieltsLibraryItem = (LinearLayout) rootView.findViewById(R.id.ieltsLibraryItem);
    // Each row forwards touches to the button of the same library, so the row and its button
    // always open the same filter.
    primaryLibraryItem.setOnTouchListener(new OnLibraryItemTouchListener(primaryLibraryImageButton));
    juniorLibraryItem.setOnTouchListener(new OnLibraryItemTouchListener(juniorLibraryImageButton));
    seniorLibraryItem.setOnTouchListener(new OnLibraryItemTouchListener(seniorLibraryImageButton));
    cet4LibraryItem.setOnTouchListener(new OnLibraryItemTouchListener(cet4LibraryImageButton));
    cet6LibraryItem.setOnTouchListener(new OnLibraryItemTouchListener(cet6LibraryImageButton));
    greLibraryItem.setOnTouchListener(new OnLibraryItemTouchListener(greLibraryImageButton));
    toeflLibraryItem.setOnTouchListener(new OnLibraryItemTouchListener(toeflLibraryImageButton));
    toeicLibraryItem.setOnTouchListener(new OnLibraryItemTouchListener(toeicLibraryImageButton));
    ieltsLibraryItem.setOnTouchListener(new OnLibraryItemTouchListener(ieltsLibraryImageButton));

    restoreStateFromArguments();
    // The fragment is registered only after every listener is wired; onDestroyView sets the field
    // back to null.
    MainActivity.libraryListFragment = this;
    return rootView;
  }

}
