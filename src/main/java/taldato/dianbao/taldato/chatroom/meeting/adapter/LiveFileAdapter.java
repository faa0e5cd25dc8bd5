/*
 * Lists documents with each one's description and type icon, and downloads a missing file on tap.
 * getView checks whether <name>.pdf exists in either of two local folders. If it does, the row
 * reads as finished; otherwise a download icon calls downLoadPDF. The download writes <name>.temp
 * into the folder from SystemUtils.initPDFUrl, shows percent progress in the row, and renames the
 * file to .pdf on success. The file name is kept as the progress view's tag, so callbacks can tell
 * whether a recycled row still shows the same file.
 */
package taldato.dianbao.taldato.chatroom.meeting.adapter;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import taldato.dianbao.R;
import taldato.dianbao.bean.LiveFile;
import taldato.dianbao.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LiveFileAdapter extends BaseAdapter {

    private ArrayList<LiveFile> list;
    private Context context;

    /**
     * Keeps the caller's list by reference, so later changes to it show after
     * notifyDataSetChanged.
     */
    public LiveFileAdapter(ArrayList<LiveFile> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FilesViewHolder filesViewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_list_file, null);
            filesViewHolder = new FilesViewHolder();
            filesViewHolder.iv_file_icon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
            filesViewHolder.tv_file_title = (TextView) convertView.findViewById(R.id.tv_file_name);
            filesViewHolder.tv_loading = (TextView) convertView.findViewById(R.id.tv_loading);
            filesViewHolder.tv_progress = (TextView) convertView.findViewById(R.id.tv_progress);
            filesViewHolder.iv_file_download = (ImageView) convertView.findViewById(R.id.iv_download_file);
            convertView.setTag(filesViewHolder);
        } else {
            filesViewHolder = (FilesViewHolder) convertView.getTag();
        }

        filesViewHolder.tv_file_title.setText(list.get(position).getFileDesc());
        // The download callbacks compare their file name with this tag, so progress stops going to
        // a row that has been reused for another file.
        filesViewHolder.tv_progress.setTag(list.get(position).getFileName());
        String iconname = list.get(position).getFileType();
        filesViewHolder.iv_file_icon.setImageResource(ImageId(iconname));


        if (!isexist(list.get(position).getFileName())) {
            filesViewHolder.iv_file_download.setVisibility(View.VISIBLE);
            filesViewHolder.tv_loading.setVisibility(View.GONE);
            filesViewHolder.tv_progress.setVisibility(View.GONE);
            // A final copy is needed because the anonymous click listener captures it.
            final FilesViewHolder finalFilesViewHolder = filesViewHolder;
            filesViewHolder.iv_file_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalFilesViewHolder.iv_file_download.setVisibility(View.INVISIBLE);
                    finalFilesViewHolder.tv_progress.setVisibility(View.VISIBLE);
                    finalFilesViewHolder.tv_loading.setVisibility(View.VISIBLE);
                    finalFilesViewHolder.tv_loading.setText("正在下载");

                    // The list entry is read at click time, using the position this row had when
                    // it was bound.
                    downLoadPDF(list.get(position).getFileName(), list.get(position).getFilePath(), finalFilesViewHolder.tv_progress, finalFilesViewHolder.tv_loading);
                }
            });
        } else {
            filesViewHolder.iv_file_download.setVisibility(View.GONE);
            filesViewHolder.tv_loading.setVisibility(View.VISIBLE);
            filesViewHolder.tv_loading.setText("下载完毕");
        }
        return convertView;
    }

    //获取图片资源ID
    private int ImageId(String name) {
        int ppt = R.drawable.ppt;
        int pdf = R.drawable.pdf;
        int doc = R.drawable.doc;
        int id = 0;
        if (name.equals("ppt")) {
            id = ppt;
        } else if (name.equals("doc")) {
            id = doc;
        } else if (name.equals("pdf")) {
            id = pdf;
        }
        return id;
    }

    /**
     * Here "button" is the progress text view and tv_finish is the status text.
     */
    private void downLoadPDF(final String fileName, String url, final TextView button, final TextView tv_finish) {


        final String pdfUrl = SystemUtils.initPDFUrl(context);

        // Both the .temp path and the .pdf path must resolve inside the download folder; a name
        // such as "../x" is logged and no download starts.
        if (!isInsideFolder(pdfUrl, new File(pdfUrl + "/" + fileName + ".temp"))
                || !isInsideFolder(pdfUrl, new File(pdfUrl + "/" + fileName + ".pdf"))) {
            Log.e("pdfDownLoad", "invalid file name: " + fileName);
            return;
        }

        HttpUtils httpUtils = new HttpUtils();


        // The third argument lets xUtils resume an existing partial .temp file rather than start
        // over.
        httpUtils.download(url, pdfUrl + "/" + fileName + ".temp", true, new RequestCallBack<File>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                if (!fileName.equals(button.getTag())) {
                    return; // the row shows another file now
                }
                // The product is taken in long arithmetic before the division: total 2000 and
                // current 500 give 100*500/2000 = 25, shown as "25%".
                final int progress = (int) (100 * current / total);

                button.setVisibility(View.VISIBLE);
                tv_finish.setVisibility(View.VISIBLE);
                button.setText(progress + "%");

                // Reaching 100% already shows the finished state, before onSuccess runs.
                if (progress == 100) {
                    button.setVisibility(View.GONE);
                    tv_finish.setText("下载完毕");
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                File oleFile = new File(pdfUrl + "/" + fileName + ".temp");
                File newFile = new File(pdfUrl + "/" + fileName + ".pdf");
                // The rename runs before the tag check, so the file is finished even when the row
                // now shows another document.
                oleFile.renameTo(newFile);
                Log.e("pdfDownLoad", "success");
                if (!fileName.equals(button.getTag())) {
                    return;
                }

                button.setVisibility(View.GONE);
                tv_finish.setText("下载完毕");
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("pdfDownLoad", s);
            }
        });
    }

    //文件是否位于下载目录内
    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    //是否存在本地
    private boolean isexist(String pdfName) {
        // Checks two fixed pdf/download folders, in internal files and external storage, rather
        // than the folder from initPDFUrl. True if either one holds the file.
        String appurl = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/pdf/download/" + pdfName + ".pdf";
        String sdkurl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pdf/download/" + pdfName + ".pdf";
        File file = new File(appurl);
        File file1 = new File(sdkurl);
        boolean ises = false;
        if (file.exists()) {

            ises = true;
        } else if (file1.exists()) {
            ises = true;
        } else {
            ises = false;
        }
        return ises;
    }


    //记录加载下载状态
    static class FilesViewHolder {
        public ImageView iv_file_download;
        public ImageView iv_file_icon;
        public TextView tv_file_title;
        public TextView tv_loading;
        public TextView tv_progress;

    }
}
