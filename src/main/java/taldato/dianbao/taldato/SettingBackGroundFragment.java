/*
 * Settings screen for the chat background. It shows the current image and offers a gallery pick, a
 * camera capture or a reset to the bundled default. The image to show is chosen in order: a path
 * held in MainActivity.backagePhoto, then a per-user file under Constant.LOCAL_PHOTO_PATH, then
 * the default drawable. Gallery and camera requests are started from MainActivity, so their
 * results go to the activity rather than to this fragment. The fragment registers itself in
 * MainActivity.settingBackGroundFragment in initView and clears that reference in onDestroyView.
 */
package taldato.dianbao.taldato;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import taldato.dianbao.R;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.utils.MyBitmapUtils;
import taldato.dianbao.utils.SharedPreferencesUtils;
import taldato.dianbao.view.TakePhotoPopWin;

import java.io.File;

/**
 * 设置 设置聊天背景
 */
public class SettingBackGroundFragment extends Fragment
{
    private TextView tv_img,tv_des;
    private TextView iv_back;
    private LinearLayout ll_back;
    private ImageView iv_bg;
    private View view;
    private boolean isDes;

    private TakePhotoPopWin takePhotoPopWin;

    //本地图片的名称
    private static final String IMAGE_FILE_BACK = "background.jpg";
    //选择本地照片的请求码
    private static final int RESULT_CAPTURE = 100;
    //拍照的请求码
    private static final int RESULT_PICK = 101;
    //截取结果回调
    private static final int CROP_PHOTO = 102;
    UserProfileStruct userProfileStruct;

    public SettingBackGroundFragment()
    {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The profile's name is part of the per-user background file path used by
        // refreshBackground and the reset handler.
        userProfileStruct = UserManager.getInstance().userProfileStruct;
        // Inflated with a null parent, so layout attributes on the root of the XML are not
        // applied.
        view = View.inflate(getActivity(), R.layout.fragment_background, null);
        isDes = SharedPreferencesUtils.getBoolean(getContext(),"isDes", true);
        initView();
        initData();
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the reference only if it still points at this instance, so a newer instance that
        // has already registered is left in place.
        if (MainActivity.getInstance().settingBackGroundFragment == this)
        {
            MainActivity.getInstance().settingBackGroundFragment = null;
        }
    }

    private void initView()
    {
        tv_img = (TextView) view.findViewById(R.id.tv_background_img);
        tv_des = (TextView) view.findViewById(R.id.tv_background_des);
        iv_back = (TextView) view.findViewById(R.id.iv_back);
        ll_back = (LinearLayout) view.findViewById(R.id.ll_background);
        iv_bg = (ImageView) view.findViewById(R.id.iv_bg);
        refreshBackground();
        // Registration happens after refreshBackground has drawn the current image.
        MainActivity.getInstance().settingBackGroundFragment = this;
    }
    private void initData()
    {
        iv_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        setImg();
    }
    private void setImg()
    {
        tv_img.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new popup is built on every tap; the field keeps the latest one so selsctImage
                // and takephoto can hide it.
                takePhotoPopWin = new TakePhotoPopWin(getContext(), onClickListener);
                takePhotoPopWin.showAtLocation(view, Gravity.CENTER,0,0);
            }
        });
        tv_des.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reset sets the "isDes" preference, drops the in-memory path and deletes the
                // per-user file, so refreshBackground would also fall back to the default
                // drawable.
                SharedPreferencesUtils.saveBoolean(getContext(),"isDes",true);
                MainActivity.getInstance().backagePhoto = null;
                // The path is a plain concatenation, e.g. LOCAL_PHOTO_PATH "/x/" with name "amy"
                // gives "/x/amybackgr.jpg"; delete() simply returns false when no file exists.
                new File(Constant.LOCAL_PHOTO_PATH+userProfileStruct.name+"backgr.jpg").delete();
                iv_bg.setImageResource(R.drawable.background);
            }
        });
    }


//--------------------------------------------------------照片相关代码
    /***
     * 实现拍照监听器
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Clicks on any view other than the two popup buttons are ignored.
            switch (v.getId())
            {
                case R.id.btn_pick_photo: // 选择本地照片
                    selsctImage();
                    break;
                case R.id.btn_take_photo: // 拍照
                    takephoto();
                    break;
                default:
                    break;
            }
        }
    };
    public void selsctImage()
    {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        //根据返回码RESULT_CAPTURE，在onActivityResult中处理选择的照片
        MainActivity.getInstance().startActivityForResult(galleryIntent, RESULT_CAPTURE);
        takePhotoPopWin.hiddPop();
    }
    public void takephoto()
    {
        if (isSdcardExisting())//判断sd卡是否存在
        {
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            // The camera writes the full image to LOCAL_PHOTO_PATH/background.jpg, a fixed name
            // shared by all users, so each capture overwrites the one before.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());//设置照片保存文件路径
            cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            //根据返回码RESULT_PICK，在onActivityResult中处理拍摄的照片
            MainActivity.getInstance().startActivityForResult(cameraIntent, RESULT_PICK);
        }
        else
        {
            Toast.makeText(MainActivity.getInstance(), "请插入sd卡", Toast.LENGTH_LONG).show();
        }
        // The popup is hidden in both branches, including when no storage is mounted.
        takePhotoPopWin.hiddPop();
    }

    /*
     * 判断sdcard是否被挂载
     */
    private boolean isSdcardExisting()
    {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only also returns false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        return false;
    }

    /**
     * 为相机设置照片保存文件路径
     *
     * @return 照片文件路径Uri
     */
    private Uri getImageUri()
    {
        return Uri.fromFile(new File(Constant.LOCAL_PHOTO_PATH,IMAGE_FILE_BACK));
    }
    public void refreshBackground()
    {
        // A non-empty path held by the activity takes priority over the per-user file on disk.
        if (!TextUtils.isEmpty(MainActivity.getInstance().backagePhoto))
        {
            showPhoto(MainActivity.getInstance().backagePhoto);
        }
        else
        {
            String path = Constant.LOCAL_PHOTO_PATH+userProfileStruct.name+"backgr.jpg";
            File file = new File(path);
            if (file.exists())
            {
                showPhoto(path);
            }
            else
            {
                iv_bg.setImageResource(R.drawable.background);
            }
        }
    }
    public void showPhoto(String photoPath)
    {
        // The bitmap is decoded through MyBitmapUtils.getCompressBitmap instead of being loaded at
        // full size.
        Bitmap bitmap = MyBitmapUtils.getCompressBitmap(photoPath);
        iv_bg.setImageBitmap(bitmap);
    }
}
