/*
 * Shows image files from a content-provider query as a swipeable, zoomable pager, with an overlay
 * menu to favorite, share or download the image on screen. onCreate builds the views, the adapter
 * and the touch handling, then starts LoadImageListTask. That task's cursor feeds MyPagerAdapter,
 * and onPostExecute picks the first page. Touches on the pager go through one listener that feeds
 * the gesture and pinch detectors and, unless the image overflows both side edges, the pager
 * itself. The field mPosition is the shared index of the page on screen; gestures, icon-load
 * callbacks and every menu action read it. The menu appears on a single tap or the menu key and
 * MyHandler hides it again after 3 seconds.
 */
package com.nornevik.wp.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.downloadtask.NornevikDownload;
import com.nornevik.lib.downloadtask.favorites.FavoritesManager;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.fragment.ConfirmDialog;
import com.nornevik.wp.activity.fragment.DownloadProgressDialog;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.share.WeiboShare;
import com.nornevik.wp.share.file.SharedDialogFragment;
import com.nornevik.wp.util.CursorLoadTask;
import com.nornevik.wp.util.OpenFileUtil;
import com.nornevik.wp.view.ImageViewTouchBase;
import com.nornevik.wp.view.PagerAdapter;
import com.nornevik.wp.view.ViewPager;
import com.nornevik.wp.view.dialog.DialogId;

import java.util.HashMap;

/**
 * Activity used to preview images
 */
public class ImagePreview extends ActivityFragmentLoginBase implements View.OnClickListener, DownloadProgressDialog.Callback {
    /**
     * Bundle key for the pager index; onSaveInstanceState writes it only once the list has been
     * shown or a position was already restored.
     */
    private final static String KEY_CURRENT_POSITION = "curr_position";
    /**
     * animation context
     */
    private Animation mMenuInAnimation;
    /**
     * Each out animation has a listener that sets its view to GONE only when the animation ends;
     * MyHandler makes the views VISIBLE before the in animations run.
     */
    private Animation mMenuOutAnimation;
    private Animation mTitleInAnimation;
    private Animation mTitleOutAnimation;

    /** Views */
    
    private ViewPager mViewPage;
    /**
     * The adapter holds the cursor from LoadImageListTask, and onDestroy closes it through this
     * field.
     */
    private MyPagerAdapter mViewPageAdapter;
    /**
     * The spinner shown while the list loads; setViewPageShown throws if the layout did not
     * provide it.
     */
    private ProgressBar mProgressContainer;
    private TextView tv_title;
    
    private View abs__up;
    private View layoutMenu;
    private View layoutTitle;

    /** Property */
    private boolean mListShown;
    /**
     * True between onStop and onStart; while set, dispatchTouchEvent swallows every touch and the
     * scroll and double-tap handlers return false.
     */
    private boolean mPaused = false;
    /**
     * Index of the page on screen, updated in onPageSelected or restored from saved state;
     * getCurrentImageView, the icon callbacks and all menu actions look pages up by it.
     */
    private int mPosition;
    /**
     * Set only when a saved index was restored, so that onPostExecute uses mPosition instead of
     * searching for the selected gcid.
     */
    private boolean mPositionRestored = false;
    private MyHandler mHandler;
    private FileIconLoadFinish mFileIconLoadFinish;
    /**
     * The helper is obtained through getInstance, and onCreate registers this activity's callback
     * on it before any page is created.
     */
    private FileIconHelper mFileIconHelper;
    private LoadImageListTask mLoadImageListTask;
    
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    /**
     * True from the start of a pinch until 300 ms after it ends; while set, scrolls do not pan and
     * touches are not forwarded to the pager or the gesture detector.
     */
    private boolean mOnScale = false;
    /**
     * Set by the page-change listener while the pager is being dragged; while true, neither
     * detector receives touch events.
     */
    private boolean mOnPagerScoll = false;
    
    /**
     * Packs the query inputs into extras: LoadImageListTask reads pnid and the sort settings, and
     * onPostExecute reads selectedGcid to choose the first page.
     */
    public static void actionImagePreview(Context context, final String pnid, final String selectedGcid, final String sortColumnName, boolean sortIsAsc) {
        Bundle sBundle = new Bundle();
        sBundle.putString("pnid", pnid);
        sBundle.putString("selectedGcid", selectedGcid);
        sBundle.putString("sortColumnName", sortColumnName);
        sBundle.putBoolean("sortIsAsc", sortIsAsc);
        Intent sIntent = new Intent(context, ImagePreview.class);
        // NEW_TASK lets the caller pass a non-activity Context; CLEAR_TOP clears activities above
        // an existing instance in the task.
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sIntent.putExtras(sBundle);
        context.startActivity(sIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hide the action bar
        getSupportActionBar().hide();
        setContentView(R.layout.kb_imagepreview);

        mHandler = new MyHandler();
        mFileIconLoadFinish = new FileIconLoadFinish();
        mFileIconHelper = FileIconHelper.getInstance();
        mFileIconHelper.setIconLoadCallback(mFileIconLoadFinish);
        initView();
        setAnimation();
        
        // Until the load finishes, the adapter has no cursor, so it reports zero pages.
        mViewPageAdapter = new MyPagerAdapter();
        mViewPage.setAdapter(mViewPageAdapter);
        mViewPage.setOnPageChangeListener(mPageChangeListener);
        float scale = getResources().getDisplayMetrics().density;
        // 40 dp in pixels, rounded to nearest: at density 1.5, 40 * 1.5 + 0.5 = 60.5, which
        // truncates to 60 px.
        int pagerMarginPixels = (int) (40 * scale + 0.5f);
        mViewPage.setPageMargin(pagerMarginPixels);
        mViewPage.setPageMarginDrawable(new ColorDrawable(0xff2d2d2d));
        
        // The listener is attached to the pager itself and forwards events to the pager's
        // onTouchEvent only when it chooses to.
        setupOnTouchListeners(mViewPage);
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CURRENT_POSITION)) {
            mPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION);
            mPositionRestored = true;
        }
        // The load starts here; onStart starts it again only if onStop cancelled it before the
        // list was shown.
        onLoadImageList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any download started from the menu is cancelled when the activity leaves the foreground.
        OpenFileUtil.getInstance().cancelDownload(true, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Once the list is shown or a position was restored, the position is stored before super
        // so it is saved along with the view state.
        if (mListShown || mPositionRestored) {
            outState.putInt(KEY_CURRENT_POSITION, mPosition);
        }
        super.onSaveInstanceState(outState);
    }

    private void initView() {
        mViewPage = (ViewPager)UiUtilities.getView(this,R.id.pager);
        mProgressContainer = (ProgressBar)UiUtilities.getView(this, R.id.kb_progress);
        tv_title = (TextView)UiUtilities.getView(this, R.id.tv_title);       
        abs__up = UiUtilities.getView(this,R.id.kb_up);
        abs__up.setOnClickListener(this);
        layoutMenu = UiUtilities.getView(this, R.id.image_brower_menu);
        layoutTitle = UiUtilities.getView(this, R.id.kb_preview_title);
        UiUtilities.getView(this, R.id.tv_image_weiboshare).setOnClickListener(this);
        UiUtilities.getView(this, R.id.tv_image_emailshare).setOnClickListener(this);
        UiUtilities.getView(this, R.id.tv_image_download).setOnClickListener(this);
        UiUtilities.getView(this, R.id.tv_image_favorites).setOnClickListener(this);
    }

    private void setAnimation() {
        mMenuInAnimation = AnimationUtils.loadAnimation(this, R.anim.kb_preview_pic_menu_in);
        mMenuOutAnimation = AnimationUtils.loadAnimation(this, R.anim.kb_preview_pic_menu_out);
        mTitleInAnimation = AnimationUtils.loadAnimation(this, R.anim.kb_preview_pic_title_in);
        mTitleOutAnimation = AnimationUtils.loadAnimation(this, R.anim.kb_preview_pic_title_out);
        mMenuOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            
            public void onAnimationStart(Animation animation) {
                
            }
            
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            public void onAnimationEnd(Animation animation) {
                if (layoutMenu != null) {
                    layoutMenu.setVisibility(View.GONE);
                }
            }
        });
        mTitleOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            
            public void onAnimationStart(Animation animation) {
                
            }
            
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            public void onAnimationEnd(Animation animation) {
                if (layoutTitle != null) {
                    layoutTitle.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPaused = false;
        // A restart is needed only when the earlier task was cancelled, which onStop does, and its
        // result never reached the pager.
        if (mLoadImageListTask != null && mLoadImageListTask.isCancelled() && !mListShown) {
            onLoadImageList();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPaused = true;
        if (mLoadImageListTask != null) {
            // Cancelling with interrupt stops a query still running in the background; onStart
            // then sees isCancelled and reloads.
            AndroidUtils.cancelTaskInterrupt(mLoadImageListTask);
        }
    }

    @Override
    protected void onDestroy() {
        // Only the page at mPosition has its displayed bitmap recycled and its view cleared here.
        ImageViewTouchBase imageView = getCurrentImageView();
        if (imageView != null) {
            imageView.mBitmapDisplayed.recycle();
            imageView.clear();
        }
        // The adapter never closes its cursor, so it is closed here before the activity goes away.
        if (mViewPageAdapter.mCursor != null) {
            mViewPageAdapter.mCursor.close();
        }
        OpenFileUtil.getInstance().onDestory();
        super.onDestroy();
    }

    /**
     * Requests the progress state and replaces the task reference that onStart and onStop check.
     */
    private void onLoadImageList() {
        setViewPageShown(false);
        mLoadImageListTask = new LoadImageListTask();
        mLoadImageListTask.execute();
    }

    /**
     * ViewPageAdapter,load Image Item view
     */
    class MyPagerAdapter extends PagerAdapter {
        /**
         * Maps positions to the page views now attached to the pager; instantiateItem adds
         * entries, destroyItem removes them, and getCurrentView returns null for any other
         * position.
         */
        private HashMap<Integer, View> items = new HashMap<Integer, View>();
        private Cursor mCursor;
        private LayoutInflater mLayoutInflater;
        /**
         * Caches ImageInfo by position, so each row is read from the cursor, and its favorite
         * state looked up, once.
         */
        private HashMap<Integer, ImageInfo> imageList = new HashMap<Integer, ImageInfo>();

        public MyPagerAdapter() {
            mLayoutInflater = LayoutInflater.from(ImagePreview.this);
        }

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged, as onPostExecute
         * does.
         */
        public void setCursor(Cursor cursor) {
            mCursor = cursor;
        }

        /**
         * Scans rows in order through getImageItem, filling the cache on the way; for example, a
         * gcid in the fourth row returns 3 after reading rows 0 to 3.
         */
        public int getPosition(String gcid) {
            int count = 0;
            if (mCursor == null) {
                count = 0;
            } else {
                count = mCursor.getCount();
            }
            for (int i = 0; i < count; i++) {
                ImageInfo sImageInfo = getImageItem(i);
                if (sImageInfo != null && sImageInfo.gcid.equals(gcid)) {
                    return i;
                }
            }
            // With no cursor, an empty cursor or no matching gcid, the first page is used.
            return 0;
        }

        @Override
        public int getCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public View getCurrentView(int position) {
            return items.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Only the view map entry is dropped; the cached ImageInfo for the position stays.
            if (object != null) {
                View sview = (View) object;
                if (sview != null) {
                    ((ViewPager) container).removeView(sview);
                    items.remove(position);
                }
            }
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View sView = null;
            ImageInfo sImageInfo = getImageItem(position);
            // With no cursor, no view is created and null is returned.
            if (sImageInfo == null) {
                return null;
            }
            // Inflated with no parent and then added to the container by hand below.
            sView = mLayoutInflater.inflate(R.layout.kb_imagepreview_item, null);
            ImageViewTouchBase ivImage = (ImageViewTouchBase)UiUtilities.getView(sView, R.id.iv_image);
            ivImage.setFocusableInTouchMode(true);
            // Registered before the icon load starts, so the load callbacks can find the view
            // through getCurrentView.
            items.put(position, sView);
            // Starts the image load through the shared helper, which later calls
            // FileIconLoadFinish with this image's dbId.
            mFileIconHelper.setIcon(sImageInfo, ivImage, null);
            ((ViewPager) container).addView(sView);
            return sView;
        }

        /**
         * A cache miss moves the adapter's one cursor to the requested row before reading it; if
         * there is neither a cached entry nor a cursor, the result is null.
         */
        public ImageInfo getImageItem(int position) {
            ImageInfo sImageInfo = null;
            if (imageList.containsKey(position)) {
                sImageInfo = imageList.get(position);
            } else if (mCursor != null) {
                mCursor.moveToPosition(position);
                sImageInfo = ImageInfo.converToImageInfo(mCursor);
                imageList.put(position, sImageInfo);
            }
            return sImageInfo;
        }
    }

    /**
     * UI refresh handler ,<BR/>
     * 1.hide animation <BR/>
     * 2.show animation<BR/>
     */
    class MyHandler extends Handler {
        /**
         * START_DISMISS plays the out animations and their listeners hide the views; SHOW_MENU
         * makes both views visible and then plays the in animations.
         */
        public static final int HANDLER_START_DISMISS = 1;
        public static final int HANDLER_SHOW_MENU = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_START_DISMISS :
                    layoutMenu.startAnimation(mMenuOutAnimation);
                    layoutTitle.startAnimation(mTitleOutAnimation);
                    break;
                case HANDLER_SHOW_MENU :
                    layoutMenu.setVisibility(View.VISIBLE);
                    layoutMenu.startAnimation(mMenuInAnimation);
                    layoutTitle.setVisibility(View.VISIBLE);
                    layoutTitle.startAnimation(mTitleInAnimation);
                    break;
                default :
                    break;
            }
        }
    }

    /** Database ImageInfo */
    static public class ImageInfo extends LoadIconFileInfo implements Parcelable {
        /** true means is have been favorite */
        public boolean favorite;
        /**
         * The node id used for favorites and for email sharing.
         */
        public String nodeId;
        public int hostId;

        public ImageInfo() {
            // Every ImageInfo built here gets type 2; the parcel constructor reads type back from
            // the parcel instead.
            type = 2;
        }

        /**
         * Reads the row at the cursor's current position into a File, then copies its fields
         * across, joining directory and name into the full path.
         */
        public static ImageInfo converToImageInfo(Cursor cursor) {
            NornevikContent.File sFile = new NornevikContent.File();
            sFile.restore(cursor);
            ImageInfo sImageInfo = new ImageInfo();
            sImageInfo.fileName = sFile.fileName;
            sImageInfo.fileSize = sFile.fileLength;
            sImageInfo.filePath = Common.getFileFullPath(sFile.filePath, sFile.fileName);
            sImageInfo.dbId = sFile.mId;
            sImageInfo.modifiedDate = sFile.fileLastModifyDate;
            sImageInfo.gcid = sFile.gcid;
            // A database lookup per row: a non-null result from checkFavoritesFile means the file
            // is a favorite.
            sImageInfo.favorite = NornevikContent.Favorites.checkFavoritesFile(sFile.nodeID) != null;
            sImageInfo.nodeId = sFile.nodeID;
            sImageInfo.hostId = sFile.hostId;
            return sImageInfo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match ImageInfo(Parcel) exactly; favorite is not written, so a
            // copy read back from a parcel has favorite false.
            dest.writeString(fileName);
            dest.writeLong(fileSize);
            dest.writeString(filePath);
            dest.writeLong(dbId);
            dest.writeLong(modifiedDate);
            dest.writeString(gcid);
            dest.writeInt(type);
            dest.writeString(nodeId);
            dest.writeInt(hostId);
        }

        public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
                @Override
                public ImageInfo createFromParcel(Parcel source) {
                    return new ImageInfo(source);
                }

                @Override
                public ImageInfo[] newArray(int size) {
                    return new ImageInfo[size];
                }
            };

        /**
         * Reads fields in the same order writeToParcel wrote them.
         */
        private ImageInfo(Parcel in) {
            fileName = in.readString();
            fileSize = in.readLong();
            filePath = in.readString();
            dbId = in.readLong();
            modifiedDate = in.readLong();
            gcid = in.readString();
            type = in.readInt();
            nodeId = in.readString();
            hostId = in.readInt();
        }
    }

    /**
     * Gets only the events the pager's touch listener passes on, which happens when no pinch is
     * active and the pager is not scrolling.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean result = true;
            // During a pinch the scroll is consumed without panning.
            if (mOnScale == true) {
                return result;
            }
            if (mPaused) {
                return false;
            }
            ImageViewTouchBase imageView = getCurrentImageView();
            if (imageView != null) {
                // Only a zoomed-in image is panned, but center(true, true) runs after every scroll
                // either way.
                if (imageView.getScale() > 1.0F) {
                    imageView.panBy(-distanceX, -distanceY);
                }
                imageView.center(true, true);
            }
            else {
                result = false;
            }
            return result;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The fling is consumed here; page changes come from the events forwarded to the
            // pager.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap, not part of a double tap, toggles the menu.
            showMenu();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // With mMaxZoom 3, a tap at scale 1 zooms to 3 around the tap point over 500 ms, and a
            // tap at scale 3 returns to 1 around the view centre. With mMaxZoom 1 at scale 1,
            // neither branch runs.
            if (mPaused) {
                return false;
            }
            ImageViewTouchBase imageView = getCurrentImageView();
            if (imageView != null) {
                if (imageView.getScale() >= imageView.mMaxZoom && imageView.mMaxZoom > 1) {
                    float cx = imageView.getWidth() / 2.0f;
                    float cy = imageView.getHeight() / 2.0f;
                    imageView.zoomTo(1, cx, cy, 500);
                } else if (imageView.getScale() < imageView.mMaxZoom) {
                    imageView.zoomTo(imageView.mMaxZoom, e.getX(), e.getY(), 500);
                }
            }
            return false;
        }
    }

    class MyScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * baseValue is the finger span at the first onScale of a pinch, originalScale is the image
         * scale when the pinch began, and lastScale is the span ratio last applied.
         */
        private float baseValue;
        private float originalScale;
        private float lastScale;

        public boolean onScale(ScaleGestureDetector detector) {
            ImageViewTouchBase imageView = getCurrentImageView();
            if (imageView != null) {
                float value = detector.getCurrentSpan();

                // The first call after onScaleBegin only records the span. Later calls zoom to
                // originalScale times the span ratio. For example, originalScale 1.5 with the span
                // going from 200 to 300 px gives ratio 1.5 and zoom 2.25.
                if (baseValue == 0) {
                    baseValue = value;
                } else {
                    float scale = value / baseValue;
                    // Zoom changes only when the ratio has moved more than 0.1 since the last
                    // applied one; after 1.5, a ratio of 1.55 is skipped.
                    if (Math.abs(lastScale - scale) > 0.1) {
                        lastScale = scale;
                        if (detector.isInProgress()) {
                            imageView.zoomTo(originalScale * scale, detector.getFocusX(), detector.getFocusY());
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Resets the pinch state and sets mOnScale, but only when a current page exists.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            ImageViewTouchBase imageView = getCurrentImageView();
            if (imageView != null) {
                baseValue = 0;
                lastScale = 0;
                originalScale = imageView.getScale();
                mOnScale = true;
            }
            return true;
        }

        /**
         * After a pinch, the scale is clamped into the range 1 to mMaxZoom.
         */
        public void onScaleEnd(ScaleGestureDetector detector) {
            ImageViewTouchBase imageView = getCurrentImageView();
            if (imageView != null) {
                originalScale = imageView.getScale();
                if (originalScale < 1.0F) {
                    imageView.zoomTo(1);
                }
                if (originalScale > imageView.mMaxZoom) {
                    imageView.zoomTo(imageView.mMaxZoom);
                }
                // mOnScale is cleared 300 ms later rather than at once, so touches right after the
                // pinch still neither pan nor page.
                imageView.postDelayed(new Runnable() {
                        public void run() {
                            mOnScale = false;
                        }
                    }, 300);
            }
        }
    }

    /**
     * load image list from nornevik database by pnID <br/>
     * sort by column name
     */
    class LoadImageListTask extends CursorLoadTask<String, String> {
        /**
         * Builds the query for rows whose fpid equals pnid and whose fname ends in one of the
         * listed extensions, sorted by the requested column.
         */
        @Override
        protected Cursor doInBackground(String... params) {
            // With no extras the activity finishes, and null is still passed to onPostExecute.
            Bundle sBundle = getIntent().getExtras();
            if (sBundle != null) {
                String pnid = sBundle.getString("pnid");
                String sortColumnName = sBundle.getString("sortColumnName");
                boolean sortIsAsc = sBundle.getBoolean("sortIsAsc");
                ContentResolver sContentResolver = ImagePreview.this.getContentResolver();
                Uri uri = NornevikContent.File.CONTENT_URI;
                String[] projection = NornevikContent.File.CONTENT_PROJECTION;
                String selection = "fpid = ? and (";

                // The extensions are written into the LIKE clauses themselves; only the single ?
                // is bound, to pnid.
                String[] selectionArgs = new String[] {".bmp", ".gif", ".jpeg", ".jpg", ".png",".tif",".tiff"};
                // With column fname and ascending order this gives "fname COLLATE LOCALIZED  asc",
                // using SQLite's LOCALIZED collation on Android.
                String sortOrder = sortColumnName + " COLLATE LOCALIZED " + (sortIsAsc ? " asc" : " desc");
                for (String string : selectionArgs) {
                    selection += "fname like '%" + string + "' or ";
                }
                // The loop leaves a trailing "or "; cutting at the last "or" gives "... fname like
                // '%.tiff' " before the closing parenthesis is appended.
                selection = selection.substring(0, selection.lastIndexOf("or"));
                selection += ")";
                return sContentResolver.query(uri, projection, selection,
                        new String[] {String.valueOf(pnid)}, sortOrder);
            } else {
                // onPostExecute then gets a null cursor and the adapter reports zero pages.
                ImagePreview.this.finish();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // The pager's contents change on the UI thread, and the pager is told of it.
            mViewPageAdapter.setCursor(cursor);
            mViewPageAdapter.notifyDataSetChanged();
            // The saved index is used when one was restored. Otherwise the selected gcid is
            // looked up, and getPosition falls back to 0 when it is not found.
            int position = !mPositionRestored ? mViewPageAdapter.getPosition(getIntent().getStringExtra("selectedGcid")) : mPosition;
            mViewPage.setCurrentItem(position, false);
            // setCurrentItem reports no page change when the pager is already at the position, so
            // the current page's title is shown here.
            if (mViewPageAdapter.getCount() > 0) {
                refreshTitle(mViewPageAdapter.getImageItem(mViewPage.getCurrentItem()).fileName);
            }
            // Setting mListShown also stops onStart from starting the load again.
            setViewPageShown(true);
        }
    }

    /**set view shown state
     * @param shown
     */
    private void setViewPageShown(boolean shown) {
        // The progress view is looked up in initView, which onCreate runs before the first call
        // here.
        if (mProgressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        // Acts only on a change; mListShown starts false, so the first hide request from onCreate
        // leaves the spinner as the layout inflated it.
        if (mListShown != shown) {
            mListShown = shown;
            if (shown) {
                mProgressContainer.setVisibility(View.GONE);
            } else {
                mProgressContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll callback sets the flag; only a state change to settling or idle
                // clears it.
                mOnPagerScoll = true;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 1: dragging, 2: settling
                if (state == 1) {
                    mOnPagerScoll = true;
                } else if (state == 2) {
                    // Settling and idle both clear the flag, so gestures resume as soon as the
                    // finger lifts.
                    mOnPagerScoll = false;
                } else {
                    mOnPagerScoll = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                
                // For a page view that exists, no bitmap yet means the load is started again and
                // the spinner shown. An existing bitmap is set again through
                // setImageBitmapResetBase and both the spinner and the error are hidden.
                View sView = mViewPageAdapter.getCurrentView(position);
                ImageInfo sImageInfo = mViewPageAdapter.getImageItem(position);
                if (sView != null) {
                    ImageViewTouchBase preImageView = (ImageViewTouchBase)UiUtilities.getView(sView, R.id.iv_image);
                    Bitmap sBitmap = preImageView.mBitmapDisplayed.getBitmap();
                    if (sBitmap == null) {
                        if (sImageInfo != null) {
                            mFileIconHelper.setIcon(sImageInfo, preImageView, null);
                        }
                        UiUtilities.setVisibilitySafe(sView, R.id.pb_view_loading, View.VISIBLE);
                    } else {
                        preImageView.setImageBitmapResetBase(sBitmap, true);
                        UiUtilities.setVisibilitySafe(sView, R.id.pb_view_loading, View.GONE);
                        UiUtilities.setVisibilitySafe(sView, R.id.tv_network_error, View.GONE);
                    }
                }
                // From here on, every current-page lookup uses the new index.
                mPosition = position;
                if (sImageInfo != null) {
                    refreshTitle(sImageInfo.fileName);
                }
            }
        };

    /** refresh title */
    private void refreshTitle(String title) {
        UiUtilities.setText(tv_title, title);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the overlay, and the event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kb_up :
                finish();
                break;
            case R.id.tv_image_favorites :
                favoriteFile();
                break;
            case R.id.tv_image_weiboshare :
                shareImageByWeibo();
                break;
            case R.id.tv_image_emailshare :
                shareImageByEmail();
                break;
            case R.id.tv_image_download :
                downloadImage();
                break;
            default :
                break;
        }
    }

    /**
     * Reads the cached favorite flag, so the label shows the state left by favoriteFile.
     */
    private void refreshMenu(ImageInfo imageInfo) {
        TextView tvFavorite = (TextView)UiUtilities.getView(this, R.id.tv_image_favorites);
        if (imageInfo.favorite) {//is favorite 
            tvFavorite.setText(R.string.operation_cancel_favourite);
            tvFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.kb_ic_unfavourite, 0, 0);
        } else {
            tvFavorite.setText(R.string.operation_favourite);
            tvFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.kb_ic_favourite, 0, 0);
        }
    }

    /** Icon Load Finish CallBack */
    class FileIconLoadFinish implements FileIconHelper.IconLoadFinish {
        @Override
        public void onIconLoadFinish(ImageView view, long dbId) {
            // Only a result whose dbId matches the image at mPosition updates that page's
            // indicators; results for other pages change nothing here.
            ImageInfo sImageInfo = mViewPageAdapter.getImageItem(mPosition);
            if (sImageInfo != null) {
                if (sImageInfo.dbId == dbId) {
                    View sView = mViewPageAdapter.getCurrentView(mPosition);
                    if (sView != null) {
                        UiUtilities.setVisibilitySafe(sView, R.id.pb_view_loading, View.GONE);
                        UiUtilities.setVisibilitySafe(sView, R.id.tv_network_error, View.GONE);
                    }
                }
            }
        }

        @Override
        public void onIconLoadFailure(ImageView view, long dbId) {
            // A failure for the current image hides the spinner and shows the network error text.
            ImageInfo sImageInfo = mViewPageAdapter.getImageItem(mPosition);
            if (sImageInfo != null) {
                if (sImageInfo.dbId == dbId) {
                    View sView = mViewPageAdapter.getCurrentView(mPosition);
                    if (sView != null) {
                        UiUtilities.setVisibilitySafe(sView, R.id.pb_view_loading, View.GONE);
                        UiUtilities.setVisibilitySafe(sView, R.id.tv_network_error, View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * favorite or cancel favorite file
     */
    private void favoriteFile() {
        // As with every menu action, nothing happens until the current page has a bitmap on
        // screen.
        if (!isImageLoaded()) {
            return;
        }
        ImageInfo sImageInfo = mViewPageAdapter.getImageItem(mPosition);
        if (sImageInfo != null) {
            if (sImageInfo.favorite) {//cancel favorite file
                // Removing clears the cached flag right after deleteFavoritesFile; adding sets it
                // only when insertFavoritesFile reports success.
                FavoritesManager.getInstance().deleteFavoritesFile(sImageInfo.nodeId);
                sImageInfo.favorite = false;
            } else {// favorite file
                // When checkFavoritesCount returns false, an alert is shown and the flag is left
                // unchanged.
                if (FavoritesManager.getInstance().checkFavoritesCount()) {
                    // The favorite is stored with the parent directory of the full path, not the
                    // path itself.
                    String parentPath = Common.getParentPathFromPath(sImageInfo.filePath);
                    boolean sflag = FavoritesManager.getInstance().insertFavoritesFile(
                            sImageInfo.gcid,
                            sImageInfo.fileName,
                            parentPath,
                            sImageInfo.modifiedDate,
                            sImageInfo.fileSize,
                            sImageInfo.nodeId,
                            sImageInfo.hostId);
                    if (sflag) {
                        sImageInfo.favorite = true;
                    } else {
                        Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.kb_favorite_failure);
                    }
                } else {//max favorite file count,not favotite.
                    ConfirmDialog.newInstanceByAlert(R.string.kb_favorite_maxcount_hint).show(
                            getSupportFragmentManager(), "favoriteshint");
                }
            }
            refreshMenu(sImageInfo);
        }
    }

    /** share image by weibo */
    private void shareImageByWeibo() {
        if (!isImageLoaded()) {
            return;
        }
        // Shares by gcid and full path through WeiboShare.
        ImageInfo sImageInfo = mViewPageAdapter.getImageItem(mPosition);
        if (sImageInfo != null) {
            WeiboShare.actionWeiboShare(this, sImageInfo.gcid, sImageInfo.filePath);
        }
    }

    /** share image by email */
    private void shareImageByEmail() {
        if (!isImageLoaded()) {
            return;
        }
        ImageInfo sImageInfo = mViewPageAdapter.getImageItem(mPosition);
        if (sImageInfo != null) {//share ImageInfo to Email
            // Email sharing goes through a dialog keyed by the node id.
            SharedDialogFragment sFragment = SharedDialogFragment.newInstance(null, sImageInfo.nodeId, DialogId.DIALOG_EMAILSHARED);
            sFragment.show(getSupportFragmentManager(), "shareDialog");
        }
    }

    private void downloadImage() {
        if (!isImageLoaded()) {
            return;
        }
        ImageInfo sImageInfo = mViewPageAdapter.getImageItem(mPosition);
        if (sImageInfo != null) {
            // Download settings are applied to the shared OpenFileUtil before openFile; this
            // activity also serves as the download dialog's callback.
            OpenFileUtil.getInstance().setDownloadParameter(this);
            OpenFileUtil.getInstance().openFile(conversionsToTaskInfo(sImageInfo));
        }
    }

    /**
     * True only when the page at mPosition is attached and its image view displays a bitmap.
     */
    private boolean isImageLoaded() {
        View sView = mViewPageAdapter.getCurrentView(mPosition);
        ImageViewTouchBase sImageBrowerInfo = (ImageViewTouchBase)UiUtilities.getView(sView, R.id.iv_image);
        if (sImageBrowerInfo == null || sImageBrowerInfo.mBitmapDisplayed.getBitmap() == null) {
            return false;
        }
        return true;
    }

    /** create DownloadTaskInfo by imageinfo */
    private NornevikDownload.DownloadTaskInfo conversionsToTaskInfo(ImageInfo sImageInfo) {
        // filePath gets the parent directory while serverPath keeps the full path.
        NornevikDownload.DownloadTaskInfo sDownloadTaskInfo = new NornevikDownload.DownloadTaskInfo();
        sDownloadTaskInfo.fileName = sImageInfo.fileName;
        sDownloadTaskInfo.filePath = Common.getParentPathFromPath(sImageInfo.filePath);
        sDownloadTaskInfo.fileLength = sImageInfo.fileSize;
        sDownloadTaskInfo.serverPath = sImageInfo.filePath;
        sDownloadTaskInfo.gcid = sImageInfo.gcid;
        sDownloadTaskInfo.hostId = sImageInfo.hostId;
        sDownloadTaskInfo.lastModifyDate = sImageInfo.modifiedDate;
        return sDownloadTaskInfo;
    }

    /** show or dimiss the menu */
    private void showMenu() {
        // Pending show and dismiss messages are dropped first, so an earlier 3 second auto-dismiss
        // cannot hide a menu shown again.
        mHandler.removeMessages(MyHandler.HANDLER_START_DISMISS);
        mHandler.removeMessages(MyHandler.HANDLER_SHOW_MENU);
        // The menu stays VISIBLE while its out animation plays, so a tap then starts the dismissal
        // again.
        if (layoutMenu.getVisibility() == View.VISIBLE) {
            mHandler.sendEmptyMessage(MyHandler.HANDLER_START_DISMISS);
        } else {
            refreshMenu(mViewPageAdapter.getImageItem(mPosition));
            mHandler.sendEmptyMessage(MyHandler.HANDLER_SHOW_MENU);
            mHandler.sendEmptyMessageDelayed(MyHandler.HANDLER_START_DISMISS, 3000);
        }
    }

    private void setupOnTouchListeners(View rootView) {
        // The pinch detector is created only on API level 7 and later, and the touch listener
        // checks the same level before using it.
        if (Build.VERSION.SDK_INT >= 7) {
            mScaleGestureDetector = new ScaleGestureDetector(this, new MyScaleGestureListener());
        }
        mGestureDetector = new GestureDetector(this, new MyGestureListener());
        View.OnTouchListener rootListener = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // The gesture detector is skipped during a pinch or a pager scroll; the pinch
                    // detector is skipped only during a pager scroll.
                    if (mOnScale == false && mOnPagerScoll == false) {
                        mGestureDetector.onTouchEvent(event);
                    }
                    if (Build.VERSION.SDK_INT >= 7) {
                        if (mOnPagerScoll == false) {
                            mScaleGestureDetector.onTouchEvent(event);
                        }
                    }

                    ImageViewTouchBase imageView = getCurrentImageView();
                    if (mOnScale == false && imageView != null) {
                        boolean dispatchTouchEvent = true;
                        // Example: in a 1080 px wide view, an image mapped to left -200 and right
                        // 1500 is not passed to the pager, so the drag pans; one fitted from 0 to
                        // 1080 is passed on and pages.
                        Matrix m = imageView.getImageViewMatrix();
                        Bitmap sBitmap = imageView.mBitmapDisplayed.getBitmap();
                        // With no bitmap the rectangle stays empty, so the event still goes to the
                        // pager.
                        RectF DisplayRect = new RectF(0, 0, sBitmap == null ? 0 : sBitmap.getWidth(),
                                sBitmap == null ? 0 : sBitmap.getHeight());
                        m.mapRect(DisplayRect);
                        // the image overflows both edges, so the touch pans the image instead of paging
                        if (DisplayRect.right > imageView.getWidth() + 0.1 && DisplayRect.left < -0.1) {
                            dispatchTouchEvent = false;
                        }
                        if (dispatchTouchEvent) {
                            // An ArrayIndexOutOfBoundsException from the pager's touch handling is
                            // caught, so that event is dropped instead of ending the activity.
                            try {
                                mViewPage.onTouchEvent(event);
                            } catch (ArrayIndexOutOfBoundsException e) {
                            }
                        }
                    }
                    // The listener always consumes the event, so the pager sees only what is
                    // forwarded above.
                    return true;
                }
            };
        rootView.setOnTouchListener(rootListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While stopped, all touches are swallowed before they reach any view.
        if (mPaused) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    protected ImageViewTouchBase getCurrentImageView() {
        // Returns null whenever the page at mPosition is not attached to the pager.
        View sView = mViewPageAdapter.getCurrentView(mPosition);
        return (sView == null ? null : (ImageViewTouchBase)UiUtilities.getView(sView, R.id.iv_image));
    }

    @Override
    public void onDownlaodDialogCancel() {
        // Cancelling the download dialog cancels the download with different flags from the ones
        // onPause uses.
        OpenFileUtil.getInstance().cancelDownload(false, true);
    }
}
