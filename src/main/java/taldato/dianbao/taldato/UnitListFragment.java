/*
 * Lists the books and units of one word library with each row's known and remaining word counts.
 * It lets the user open a book, open an unlocked unit, or toggle selection through the lamp
 * button. Search parameters live in the fragment's arguments: they are restored when the view is
 * created and written back when it is destroyed. A worker thread loads the unit list, plus the
 * book list when no book is chosen, and passes both to MainActivity.TryUpdateUnitListFragment;
 * UpdateUnitListFragment then swaps them in and redraws. MainActivity.unitListFragment points here
 * from view creation until view destruction.
 */
package taldato.dianbao.taldato;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.db.WordLibraryDataSource;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Date;

public class UnitListFragment extends Fragment {
	/**
	 * Title strings indexed by the library id from ExtendedSearchParams.getLibraryId(), so valid
	 * ids run from 0 to 8.
	 */
	public static final int[] LibraryNames = {
		R.string.primary,
		R.string.junior,
		R.string.senior,
		R.string.cet4,
		R.string.cet6,
		R.string.toeic,
		R.string.toefl,
		R.string.ielts,
		R.string.gre
		};
	/**
	 * Filled by ReloadProfile from the current user profile and sent with every selection request.
	 */
	private int userId;
	/**
	 * Replaced by the restored copy in onCreateView; navigation works on copies, so this instance
	 * keeps describing the current screen.
	 */
	ExtendedSearchParams extendedSearchParams = new ExtendedSearchParams();
	/**
	 * The adapter shows bookArr first and then these units, so list position p is a book when p <
	 * bookArr.size() and unit p - bookArr.size() otherwise.
	 */
	ArrayList<WordLibraryDataSource.UnitStruct> unitWordCountArr = new ArrayList<>();
	ArrayList<WordLibraryDataSource.BookStruct> bookArr = new ArrayList<>();
	
	ListView listView = null;
	UnitListAdapter adapter = null;
	ProgressBar progressBar = null;
	ImageView dimImageView = null;

	@Override
	public void onDestroyView() {
		// Saved before the view goes away so the same library, book and unit come back when the
		// view is recreated; this requires the fragment to have an arguments bundle.
		saveStateToArguments();
		if (MainActivity.getInstance() != null)
			MainActivity.unitListFragment = null;
		super.onDestroyView();
	}

	public void ReloadProfile() {
		UserManager userManager = UserManager.getInstance();
		UserProfileStruct userProfileStruct = userManager.userProfileStruct;
		userId = userProfileStruct.userId;
	}
	
	private void saveStateToArguments() {
		// Clearing first leaves no keys from an earlier state beside the newly saved ones.
		getArguments().clear();
		getArguments().putAll(extendedSearchParams.saveToArguments());
	}

	private void restoreStateFromArguments() {
		extendedSearchParams = ExtendedSearchParams.restoreFromArguments(getArguments());
	}

	// 获得单位词汇数
	private void RequestUnitWordCount() {
		// Copied into finals before the thread starts, so the query uses the parameters in force
		// at request time.
		final int localLibraryId = extendedSearchParams.getLibraryId();
		final int localBookNum = extendedSearchParams.searchInBook;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<WordLibraryDataSource.UnitStruct> localUnitWordCountArr = DianbaoApplication.wordLibraryDataSource.GetUnitList(UserManager.getInstance().getCurrentUserName(),localLibraryId,localBookNum);
				ArrayList<WordLibraryDataSource.BookStruct> localBookArr = new ArrayList<>();
				// Book rows are fetched only at the library level (book number 0); inside a book
				// this list stays empty and only units appear.
				if(localBookNum==0){
					localBookArr = DianbaoApplication.wordLibraryDataSource.GetBookList(UserManager.getInstance().getCurrentUserName(),localLibraryId);
				}
				// This thread touches no views; it passes both lists on to MainActivity.
				MainActivity.TryUpdateUnitListFragment(localUnitWordCountArr,localBookArr);
			}

		});
		thread.start();
	}
	
	/**
	 * Touches views, so it must run on the main thread and after onCreateView has set progressBar
	 * and adapter. The adapter reads these fields directly, so assigning them and notifying is
	 * enough to redraw.
	 */
	public void UpdateUnitListFragment(ArrayList<WordLibraryDataSource.UnitStruct> unitWordCountArr,ArrayList<WordLibraryDataSource.BookStruct> bookArr) {
		this.unitWordCountArr = unitWordCountArr;
		this.bookArr = bookArr;
		progressBar.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	public void StartProgressBar() {
		dimImageView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	public void StopProgressBar() {
		dimImageView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	public void OnUnlockResultSuccess() {
		MainActivity.getInstance().ShowAlert(getString(R.string.unlock), getString(R.string.unlock_succeed));
		StopProgressBar();
		// Reloading afterwards lets the rows pick up the new lock state.
		RequestUnitWordCount();
	}

	public void OnUnlockResultFailed(String reason) {
		// A null or empty reason falls back to the generic unlock-failed text.
		if (reason != null && reason.length() > 0)
			DialogUtils.ShowAlert(MainActivity.getInstance(), getString(R.string.unlock), reason);
		else
			DialogUtils.ShowAlert(MainActivity.getInstance(), getString(R.string.unlock), getString(R.string.unlock_failed));
		StopProgressBar();
	}

	public void UnitFailed() {

	}
	public void onUnSelectedFailed(String reson) {
		if (reson != null && reson.length() > 0)
			DialogUtils.ShowAlert(MainActivity.getInstance(), getString(R.string.dialog_cute),reson);
		else
			DialogUtils.ShowAlert(MainActivity.getInstance(), getString(R.string.dialog_cute), getString(R.string.unlock_failed));
		StopProgressBar();
	}
	public class UnitListItemClickListener implements AdapterView.OnItemClickListener {

		/**
		 * Example with 3 books: position 1 opens book 2, and position 4 opens unit 2 (index 1). A
		 * locked unit does nothing on tap unless the user is a VIP.
		 */
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			if (position < bookArr.size()) {
				// A copy, so this screen's parameters stay unchanged when the next screen opens.
				ExtendedSearchParams newSearchParams = new ExtendedSearchParams(extendedSearchParams);
				newSearchParams.searchInBook = (position+1); // 0是全部，1是第一本
				MainActivity.getInstance().OpenUnitListFragment(newSearchParams);
			}
			else {
				int wPosition = position - bookArr.size();
				boolean unlocked = unitWordCountArr.get(wPosition).unlocked;
				if (!unlocked) {
					if (UserManager.getInstance().userIsVip())
						unlocked = true;
				}

				if (unlocked) {

					ExtendedSearchParams newSearchParams = new ExtendedSearchParams(extendedSearchParams);
					newSearchParams.searchInUnit = (wPosition+1);
					MainActivity.getInstance().OpenExtendedSearchListFragment(newSearchParams, false);
				}
			}
		}

	}

	public class UnitListAdapter extends BaseAdapter {
		private Context context;

		public UnitListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return unitWordCountArr.size() + bookArr.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;
			// A recycled row keeps its child views in the ViewHolder tag, so the lookups happen
			// only when a row is first inflated.
			if (convertView == null) {
				LayoutInflater vi  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.unit_list_item, null);

				viewHolder = new ViewHolder();
				viewHolder.unitTitleTextView = (TextView)view.findViewById(R.id.unitTitleTextView);
				viewHolder.wordCountTextView = (TextView)view.findViewById(R.id.wordCountTextView);
				viewHolder.wordLearnedTextView = (TextView)view.findViewById(R.id.wordLearnedTextView);
				viewHolder.wordLeftTextView = (TextView)view.findViewById(R.id.wordLeftTextView);
				viewHolder.lampImageButton = (ImageButton)view.findViewById(R.id.lampImageButton);
				viewHolder.progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
				view.setTag(viewHolder);
			}
			else {
				view = convertView;
				viewHolder =(ViewHolder)view.getTag();
			}
			if(position < bookArr.size()){// 第几本的界面，看这位置是第几本
				viewHolder.lampImageButton.setVisibility(View.VISIBLE);
				final int localBookId = position +1 ;
				boolean isSelected;
				// A book shows as selected only when all its units are selected, and as unlocked
				// only when all of them are unlocked.
				if(bookArr.get(position).selectedUnitCount == bookArr.get(position).unitCount){
					 isSelected = true;
				}
				else{
					 isSelected = false ;
				}
				boolean isUnlocked = false ;
				if(bookArr.get(position).unlockedUnitCount == bookArr.get(position).unitCount){
					 isUnlocked = true ;
				}
				viewHolder.unitTitleTextView.setText(bookArr.get(position).title);
				viewHolder.wordCountTextView.setText(Integer.toString(bookArr.get(position).wordCount));      //单词总数

				viewHolder.wordLearnedTextView.setVisibility(View.VISIBLE);
				viewHolder.wordLeftTextView.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.lampImageButton.setVisibility(View.VISIBLE);
				
				viewHolder.wordLearnedTextView.setText(Integer.toString(bookArr.get(position).knownWordCount)); //设置认识该单词数量
				viewHolder.wordLeftTextView.setText(Integer.toString(bookArr.get(position).wordCount - bookArr.get(position).knownWordCount)); //单词未认识
				viewHolder.progressBar.setMax(bookArr.get(position).wordCount);
				viewHolder.progressBar.setProgress(bookArr.get(position).knownWordCount);

				if (isUnlocked) {
					final ViewHolder holder = viewHolder;
					if (isSelected) {
						viewHolder.lampImageButton.setImageResource(R.drawable.word_list_light_sel);
					} else {
						viewHolder.lampImageButton.setImageResource(R.drawable.word_list_light);
					}
					// 选中或取消选中整本
					viewHolder.lampImageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String localLibrary = WordLibraryDataSource.CONST_LIBRARY_NAME[extendedSearchParams.getLibraryId()];
							// State is read from the model at click time, not from the bound
							// value, so repeated taps alternate. Example: 5 of 5 units selected
							// sets the count to 0 and sends 0 to deselect; anything less sets it
							// to 5 and sends 1.
							boolean nowSelected = bookArr.get(position).selectedUnitCount == bookArr.get(position).unitCount;
							bookArr.get(position).selectedUnitCount = nowSelected ? 0 : bookArr.get(position).unitCount;
							UserManager.getInstance().UnSelectedBookUsingLastCredentials("book",userId ,localLibrary,localBookId,bookArr.get(position).unitCount,nowSelected ? 0 : 1);
							holder.lampImageButton.setImageResource(nowSelected ? R.drawable.word_list_light : R.drawable.word_list_light_sel);
						}
					});
				} else {
					Date date = new Date();
					// Binding a book row with any locked unit sends a book unlock request stamped
					// with the current time, each time the row is drawn.
					UserManager.getInstance().UnlockBookUsingLastCredentials(WordLibraryDataSource.CONST_LIBRARY_NAME[extendedSearchParams.getLibraryId()], localBookId, date);
				}
			}else {
				final int wPosition = position - bookArr.size();
				int wordCount = unitWordCountArr.get(wPosition).wordCount;
				int knownWordCount = unitWordCountArr.get(wPosition).knownWordCount;
				boolean isSelected;
				// selectedStatus 1 means selected; any other value draws the plain lamp.
				if(unitWordCountArr.get(wPosition).selectedStatus == 1){
					isSelected = true;
				}else{
					isSelected = false;
				}
				boolean unlocked = unitWordCountArr.get(wPosition).unlocked;
				// VIP users see every unit as unlocked, matching the click listener's rule.
				if (!unlocked) {
					if (UserManager.getInstance().userIsVip())
						unlocked = true;
				}
				// The title replaces the % placeholder with DianbaoApplication.getChineseStr
				// applied to the 1-based unit number.
				String unitTitle = getString(R.string.unit_n).replace("%", DianbaoApplication.getChineseStr(wPosition + 1));
				viewHolder.unitTitleTextView.setText(unitTitle);
				viewHolder.wordCountTextView.setText(Integer.toString(wordCount));

				viewHolder.wordLearnedTextView.setVisibility(View.VISIBLE);
				viewHolder.wordLeftTextView.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setVisibility(View.VISIBLE);

				viewHolder.wordLearnedTextView.setText(Integer.toString(knownWordCount));
				viewHolder.wordLeftTextView.setText(Integer.toString(wordCount - knownWordCount));
				viewHolder.progressBar.setMax(wordCount);
				viewHolder.progressBar.setProgress(knownWordCount);
				viewHolder.lampImageButton.setVisibility(View.VISIBLE);
				if (unlocked) {
					if(isSelected){
						viewHolder.lampImageButton.setImageResource(R.drawable.word_list_light_sel);
					}else{
						viewHolder.lampImageButton.setImageResource(R.drawable.word_list_light);
					}
					final ViewHolder holder = viewHolder;
					viewHolder.lampImageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean isSelected;
							// Reads the current status again and flips it in the model. It then
							// sends a "unit" request with the book number, the 1-based unit number
							// and the new status (1 selects, 0 deselects).
							if(unitWordCountArr.get(wPosition).selectedStatus == 1){
								isSelected = true;
							}else{
								isSelected = false;
							}
							String localLibrary = WordLibraryDataSource.CONST_LIBRARY_NAME[extendedSearchParams.getLibraryId()];
							int localBookNum = extendedSearchParams.searchInBook;
							unitWordCountArr.get(wPosition).selectedStatus = (isSelected)?0:1;
							UserManager.getInstance().UnSelectedBookUsingLastCredentials("unit",userId ,localLibrary,localBookNum,wPosition + 1,unitWordCountArr.get(wPosition).selectedStatus);
							holder.lampImageButton.setImageResource(isSelected?R.drawable.word_list_light:R.drawable.word_list_light_sel);
						}
					});

				} else {
					viewHolder.lampImageButton.setImageResource(R.drawable.word_list_light);
					// Clearing the listener stops a recycled row's earlier toggle from acting on a
					// locked unit.
					viewHolder.lampImageButton.setOnClickListener(null);
				}
			}
			return view;

		}

	}

	static class ViewHolder {
		public TextView unitTitleTextView;
		public TextView wordCountTextView;
		public TextView wordLearnedTextView;
		public TextView wordLeftTextView;
		public ImageButton lampImageButton;
		public ProgressBar progressBar;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Order matters: userId and the parameters must be in place before RequestUnitWordCount
		// reads them, and the query starts before the layout is inflated.
		ReloadProfile();
		restoreStateFromArguments();
		RequestUnitWordCount();

		View rootView = inflater.inflate(R.layout.fragment_unit_list, container, false);
		
		dimImageView = (ImageView)rootView.findViewById(R.id.dimImageView);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		
		// Lists kept from an earlier view hide the spinner at once; on first creation both are
		// empty, so it stays visible until results arrive.
		if (unitWordCountArr.size() + bookArr.size() > 0)
			progressBar.setVisibility(View.GONE);
		else
			progressBar.setVisibility(View.VISIBLE);


		//back
		ImageButton backImageButton = (ImageButton)rootView.findViewById(R.id.backImageButton);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().onBackPressed();
			}
		});

		//title
		TextView titleTextView = (TextView)rootView.findViewById(R.id.titleTextView);
		titleTextView.setText(LibraryNames[extendedSearchParams.getLibraryId()]);

		//list
		listView = (ListView)rootView.findViewById(R.id.listView);
		adapter = new UnitListAdapter(getContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new UnitListItemClickListener());

		// Lets MainActivity reach this fragment to deliver results; onDestroyView clears it.
		MainActivity.unitListFragment = this;

		return rootView;
	}
}
