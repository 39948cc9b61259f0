/*
 * Shows ApiaryFile items as thumbnail tiles. getView reuses rows through a MediaViewHolder in the
 * tag, shows a video or audio play badge from the file type, and has Glide load the file into the
 * image view. The file is found by joining the directory path given to the constructor with the
 * item's file name. The Context must be an Activity for inflation and is also the context Glide
 * loads with.
 */
package com.soltavia.apiarybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.model2.ApiaryFile;

import java.io.File;

public class MediaAdapter extends ArrayAdapter<ApiaryFile> {
    private Context context;
    private int layoutId;
    /**
     * This is the directory holding the media files. Each item's file name is resolved against it.
     */
    private String path;

    public MediaAdapter(Context context, int layoutId, String path) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
        this.path = path;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 实现每个列表项的样式
        MediaViewHolder mediaViewHolder;
        // A new row is inflated and its three image views are cached. A reused row gets them back
        // from its tag.
        if (convertView == null) {
            // 把layout 加载放入convertView
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            // 实例化 holder
            mediaViewHolder = new MediaViewHolder();
            mediaViewHolder.imageView = (ImageView) convertView.findViewById(R.id.item_image_icon);
            mediaViewHolder.videoPlayView = (ImageView) convertView.findViewById(R.id.item_video_play);
            mediaViewHolder.audioPlayView = (ImageView) convertView.findViewById(R.id.item_audio_play);
            // 2.将Holder对象存放到convertView中
            convertView.setTag(mediaViewHolder);
        } else {
            // 3.不为空则取出Holder对象
            mediaViewHolder = (MediaViewHolder) convertView.getTag();
        }
        //设置内容
        ApiaryFile apiaryFile = (ApiaryFile) getItem(position);
        // 展示数据
        if (apiaryFile != null) {
            // Exactly one badge is shown for "video" or "audio", and none for "image". Any other
            // type, or null, leaves the badges as the reused row had them.
            if(TextUtils.equals(apiaryFile.getFileType(), "image")) {
                mediaViewHolder.videoPlayView.setVisibility(View.INVISIBLE);
                mediaViewHolder.audioPlayView.setVisibility(View.INVISIBLE);
            } else if(TextUtils.equals(apiaryFile.getFileType(), "video")) {
                mediaViewHolder.videoPlayView.setVisibility(View.VISIBLE);
                mediaViewHolder.audioPlayView.setVisibility(View.INVISIBLE);
            } else if(TextUtils.equals(apiaryFile.getFileType(), "audio")) {
                mediaViewHolder.videoPlayView.setVisibility(View.INVISIBLE);
                mediaViewHolder.audioPlayView.setVisibility(View.VISIBLE);
            }
            // For example, a path of D and a file name "f.jpg" give D + separator + "f.jpg", which
            // is loaded as a file Uri.
            String filePath = path + File.separator + apiaryFile.getFileName();
            Uri uri = Uri.fromFile(new File(filePath));
            // The image is center-cropped into the tile, with the gallery drawable shown until it
            // loads. DiskCacheStrategy.DATA caches the original file data rather than the resized
            // result.
            RequestOptions requestOptions = new RequestOptions().centerCrop().placeholder(R.drawable.gallery)
                    .diskCacheStrategy(DiskCacheStrategy.DATA);
            // Loading into the same ImageView replaces any earlier Glide request for it, so a
            // reused row does not end up with the previous item's image.
            Glide.with(context).load(uri).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade()).into(mediaViewHolder.imageView);
        }
        return convertView;
    }

    /********
     * 存放列表项控件句柄（ViewHolder）
     */
    private static class MediaViewHolder {
        private ImageView imageView;
        private ImageView videoPlayView;
        private ImageView audioPlayView;
    }
}
