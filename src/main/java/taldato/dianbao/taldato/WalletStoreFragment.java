/*
 * Lists purchasable products and starts a payment when one is tapped. onCreateView sets up the
 * list, registers itself in MainActivity.walletStoreFragment, and asks DianbaoApplication to load
 * products, which come back through OnGetStoreResultSuccess. A tap locks the screen with a dim
 * overlay and spinner, builds an unconfirmed purchase record, and passes it to MainActivity.pay.
 * One of the OnBuyResult callbacks then shows an alert and unlocks the screen, so each locked
 * purchase expects exactly one of them.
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
import taldato.dianbao.db.PurchaseHistoryRecordStruct;
import taldato.dianbao.state.ProductStruct;
import taldato.dianbao.state.UserManager;

import java.util.ArrayList;
import java.util.Date;

/**
 * Product store screen that locks its UI while a payment is in progress.
 */
public class WalletStoreFragment extends Fragment {
    /**
     * Product pictures are assigned by list position, not by product, and wrap around after nine
     * items.
     */
    public final static int[] storeItemPictureResId =
            {R.drawable.cuo, R.drawable.bowl, R.drawable.coffee,
            R.drawable.present, R.drawable.star, R.drawable.effects,
            R.drawable.ring, R.drawable.diamond, R.drawable.heart};

    /**
     * Read directly by ProductListAdapter; a new list must be followed by notifyDataSetChanged so
     * the ListView reloads.
     */
    ArrayList<ProductStruct> productStructArr = new ArrayList<>();

    ProductListAdapter adapter = null;
    ListView listView = null;
    ImageView dimImageView = null;
    ProgressBar progressBar = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_wallet_store, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);
        dimImageView = (ImageView) rootView.findViewById(R.id.dimImageView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        ImageButton backImageButton = (ImageButton) rootView.findViewById(R.id.backImageButton);

        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().onBackPressed();
            }
        });

        adapter = new ProductListAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dim overlay and spinner stay until an OnBuyResult callback calls
                // EndLockUiForPurchase.
                StartLockUiForPurchase();

                // The record starts with confirmed 0 and carries the tapped product's id and
                // price, the current user and the tap time.
                PurchaseHistoryRecordStruct purchaseHistoryRecordStruct = new PurchaseHistoryRecordStruct();
                purchaseHistoryRecordStruct.purchaseId = productStructArr.get(position).id;
                purchaseHistoryRecordStruct.userName = UserManager.getInstance().getCurrentUserName();
                purchaseHistoryRecordStruct.price = productStructArr.get(position).price;
                purchaseHistoryRecordStruct.purchaseDate = new Date();
                purchaseHistoryRecordStruct.confirmed = 0;

                // Name and description are passed separately for the payment, alongside the record
                // that describes it.
                MainActivity.getInstance().pay(productStructArr.get(position).name,
                        productStructArr.get(position).desc, purchaseHistoryRecordStruct);
            }
        });

        // Registered before the product fetch starts so the store and purchase callbacks can reach
        // this instance.
        MainActivity.getInstance().walletStoreFragment = this;

        // Hides the overlay in case the layout shows it, so the list starts usable.
        EndLockUiForPurchase();
        DianbaoApplication.StartGetStoreProductArrTask();


        return rootView;
    }

    public void StartLockUiForPurchase() {
        dimImageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void EndLockUiForPurchase() {
        dimImageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Replaces the whole list by reference; the adapter picks it up because it reads
     * productStructArr on every call.
     */
    public void OnGetStoreResultSuccess(ArrayList<ProductStruct> newProductStructArr) {
        productStructArr = newProductStructArr;
        adapter.notifyDataSetChanged();
    }

    /**
     * A failed fetch leaves the current list, empty on first load, unchanged.
     */
    public void OnGetStoreResultFailed() {

    }

    /**
     * Success, failure and cancel each show an alert titled add_money and then unlock the screen.
     */
    public void OnBuyResultSuccess() {
        MainActivity.getInstance().ShowAlert(
                getString(R.string.add_money),
                getString(R.string.purchase_succeed));
        EndLockUiForPurchase();
    }

    public void OnBuyResultFailed() {
        MainActivity.getInstance().ShowAlert(
                getString(R.string.add_money),
                getString(R.string.purchase_failed));
        EndLockUiForPurchase();
    }

    public void OnBuyResultCanceled() {
        MainActivity.getInstance().ShowAlert(
                getString(R.string.add_money),
                getString(R.string.purchase_canceled));
        EndLockUiForPurchase();
    }


    /**
     * Adapter over the outer productStructArr; items are identified only by position, so getItem
     * and getItemId return fixed values.
     */
    public class ProductListAdapter extends BaseAdapter {
        private Context context;

        public ProductListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return productStructArr.size();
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
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused; only a new row is inflated, with no parent.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.product_list_item, null);
            }

            //获取ITEM的组件
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            TextView priceTextView = (TextView) view.findViewById(R.id.priceTextView);

            // Picture index is position modulo 9, so position 10 shows the second picture (bowl).
            imageView.setImageResource(storeItemPictureResId[position % storeItemPictureResId.length]);
            titleTextView.setText(productStructArr.get(position).name);

            // The rmb_x template's "%" is replaced by the integer price; a price of 6 puts "6"
            // where "%" was.
            String priceText = getResources().getString(R.string.rmb_x);

            priceTextView.setText(priceText.replace("%", Integer.toString(productStructArr.get(position).price)));

            return view;
        }
    }

    @Override
    public void onDestroyView() {

        // MainActivity may already be gone during teardown, so the back-reference is cleared only
        // if it exists.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().walletStoreFragment = null;
        }
        super.onDestroyView();
    }
}
