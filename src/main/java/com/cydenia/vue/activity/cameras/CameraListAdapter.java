/*
 * Supplies the rows of a camera list, where each inflated row holds both an online panel and an
 * offline panel and shows only one. getView reuses recycled rows through a ViewHolder stored as
 * the view's tag. It picks the panel from the camera's status string and shows the cached
 * thumbnail file if the cache returns a path, or a placeholder icon if it does not. It wires the
 * panel's touch-release callback to pass the row position to the registered OnCameraClickListener.
 * The list given to the constructor is kept by reference, so changes to it show up in later
 * getCount and getView calls.
 */
package com.cydenia.vue.activity.cameras;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.cache.CameraThumbCache;
import com.cydenia.vue.ui.RoundedImageView;
import com.cydenia.vue.ui.ScaleOnTouchRelativeLayout;
import com.cydenia.vuesdk.model.VueCamera;

import java.util.ArrayList;

public class CameraListAdapter extends BaseAdapter
{
    private static final String TAG = CameraListAdapter.class.getSimpleName();
    /**
     * May be null; getCount then reports 0, so the list never asks for a row.
     */
    private ArrayList<VueCamera> mItems;
    private Activity mActivity;
    /**
     * Optional; while it is null, releasing a touch on a row does nothing.
     */
    private OnCameraClickListener mOnCameraClickListener;

    public interface OnCameraClickListener
    {
        /**
         * The index is the row position, which is also the index into the list passed to the
         * constructor.
         */
        void onCameraClicked( int cameraIndex );
    }

    public void setOnCameraClickListener(OnCameraClickListener onCameraClickListener)
    {
        mOnCameraClickListener = onCameraClickListener;
    }

    /**
     * The activity is used only to look up the text added after an offline camera's name.
     */
    public CameraListAdapter(Activity activity, ArrayList<VueCamera> cameraItems){

        this.mActivity = activity;
        this.mItems = cameraItems;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Throws if mItems is null or position is out of range; only call with positions below
        // getCount().
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id names a slot, not a camera; reordering the list
        // changes which camera an id refers to.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        View vi = view;
        ViewHolder viewHolder;
        // A null view means there is no recycled row, so the row is inflated and its child views
        // are looked up once and kept in the holder; later binds of a recycled row skip
        // findViewById.
        if(view == null)
        {
            LayoutInflater inflater = (LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.camera_list_item, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.mOnlineLayout = vi.findViewById(R.id.online_layout);
            viewHolder.mOnlineNoThumbnailImageView = vi.findViewById(R.id.online_no_thumbnail_image_view);
            viewHolder.mOnlineThumbnailRoundedImageView = vi.findViewById(R.id.online_camera_thumbnail_image_view);
            viewHolder.mOnlineCameraName = vi.findViewById(R.id.online_camera_name_text_view);
            viewHolder.mOnlineCameraScaleTouchLayout = vi.findViewById(R.id.online_camera_scale_on_touch_layout);
            viewHolder.mOnlineCameraThumbnailBorder = vi.findViewById(R.id.online_camera_thumbnail_border);

            viewHolder.mOfflineLayout = vi.findViewById(R.id.offline_layout);
            viewHolder.mOfflineNoThumbnailImageView = vi.findViewById(R.id.offline_no_thumbnail_image_view);
            viewHolder.mOfflineThumbnailRoundedImageView = vi.findViewById(R.id.offline_camera_thumbnail_image_view);
            viewHolder.mOfflineCameraName = vi.findViewById(R.id.offline_camera_name_text_view);
            viewHolder.mOfflineCameraScaleTouchLayout = vi.findViewById(R.id.offline_camera_scale_on_touch_layout);
            viewHolder.mOfflineCameraThumbnailBorder = vi.findViewById(R.id.offline_camera_thumbnail_border);

            vi.setTag( viewHolder );
        }
        else
        {
            viewHolder = (ViewHolder) vi.getTag();
        }

        VueCamera cameraItem = (VueCamera)getItem( position );

        // Only the exact status "offline" selects the offline panel; every other value, including
        // "sleeping", uses the online panel. A null status throws here.
        if(cameraItem.status.equals("offline"))
        {
            // A null or empty path means no thumbnail is cached, so the grey camera placeholder is
            // shown instead.
            String thumbFilePath = CameraThumbCache.sharedInstance().getFilePathForThumb(cameraItem.identifier);
            if(! TextUtils.isEmpty( thumbFilePath ))
            {
                viewHolder.mOfflineThumbnailRoundedImageView.setImageFileBitmap(thumbFilePath, true);
                viewHolder.mOfflineNoThumbnailImageView.setVisibility(View.GONE);
                viewHolder.mOfflineThumbnailRoundedImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.mOfflineNoThumbnailImageView.setVisibility( View.VISIBLE );
                viewHolder.mOfflineNoThumbnailImageView.setImageResource(R.mipmap.camera_grey);
                viewHolder.mOfflineThumbnailRoundedImageView.setVisibility(View.GONE);
            }

            // The release listener is replaced on every bind because a recycled row would
            // otherwise report the position it was first bound to.
            viewHolder.mOfflineCameraScaleTouchLayout.setOnTouchReleaseListener( new ScaleOnTouchRelativeLayout.OnTouchReleaseListener()
            {
                @Override
                public void onTouchReleased()
                {
                    if( mOnCameraClickListener != null )
                    {
                        mOnCameraClickListener.onCameraClicked( position );
                    }
                }
            } );

            viewHolder.mOfflineLayout.setVisibility( View.VISIBLE );
            viewHolder.mOfflineCameraName.setText(cameraItem.name+" "+mActivity.getString(R.string.camera_offline));

            viewHolder.mOfflineCameraThumbnailBorder.setBackgroundResource(R.drawable.offline_circle_outline_drawable);

            // Touch events anywhere on the offline panel are passed to the scale layout's own
            // touch listener, so the whole panel drives the same scaling and release handling.
            viewHolder.mOfflineLayout.setOnTouchListener( new View.OnTouchListener()
            {
                @Override
                public boolean onTouch( View v, MotionEvent event )
                {
                    return viewHolder.mOfflineCameraScaleTouchLayout.getOnTouchListener().onTouch( v, event );
                }
            } );
            // Both panels have their visibility set on every bind because a recycled row may have
            // last shown the other state.
            viewHolder.mOnlineLayout.setVisibility( View.GONE );
        }
        else
        {
            String thumbFilePath = CameraThumbCache.sharedInstance().getFilePathForThumb(cameraItem.identifier);
            if(! TextUtils.isEmpty( thumbFilePath ))
            {
                viewHolder.mOnlineThumbnailRoundedImageView.setImageFileBitmap(thumbFilePath, false);
                viewHolder.mOnlineNoThumbnailImageView.setVisibility(View.GONE);
                viewHolder.mOnlineThumbnailRoundedImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.mOnlineNoThumbnailImageView.setVisibility( View.VISIBLE );
                viewHolder.mOnlineNoThumbnailImageView.setImageResource(R.mipmap.camera);
                viewHolder.mOnlineThumbnailRoundedImageView.setVisibility(View.GONE);
            }

            // Rebound on each call for the same reason as the offline listener, so a recycled row
            // reports its current position.
            viewHolder.mOnlineCameraScaleTouchLayout.setOnTouchReleaseListener( new ScaleOnTouchRelativeLayout.OnTouchReleaseListener()
            {
                @Override
                public void onTouchReleased()
                {
                    if( mOnCameraClickListener != null )
                    {
                        mOnCameraClickListener.onCameraClicked( position );
                    }
                }
            } );

            viewHolder.mOnlineLayout.setVisibility( View.VISIBLE );
            viewHolder.mOnlineCameraName.setText(cameraItem.name);

            // Sleeping cameras get their own ring drawable; all other non-offline statuses get the
            // plain outline.
            if(cameraItem.status.equals("sleeping"))
            {
                viewHolder.mOnlineCameraThumbnailBorder.setBackgroundResource(R.drawable.circle_sleeping_drawable);
            }
            else
            {
                viewHolder.mOnlineCameraThumbnailBorder.setBackgroundResource(R.drawable.circle_outline_drawable);
            }

            viewHolder.mOfflineLayout.setVisibility( View.GONE );
            // Clears the forwarding listener that the offline branch may have set on this recycled
            // row, so hidden offline handling no longer receives touches.
            viewHolder.mOfflineLayout.setOnTouchListener( null );
        }

        return vi;
    }


    /**
     * Caches both panels' child views so a recycled row can be rebound in either state without new
     * lookups.
     */
    private static class ViewHolder
    {
        RelativeLayout mOnlineLayout;
        ImageView mOnlineNoThumbnailImageView;
        RoundedImageView mOnlineThumbnailRoundedImageView;
        TextView mOnlineCameraName;
        ScaleOnTouchRelativeLayout mOnlineCameraScaleTouchLayout;
        View mOnlineCameraThumbnailBorder;

        RelativeLayout mOfflineLayout;
        ImageView mOfflineNoThumbnailImageView;
        RoundedImageView mOfflineThumbnailRoundedImageView;
        TextView mOfflineCameraName;
        ScaleOnTouchRelativeLayout mOfflineCameraScaleTouchLayout;
        View mOfflineCameraThumbnailBorder;
    }
}
