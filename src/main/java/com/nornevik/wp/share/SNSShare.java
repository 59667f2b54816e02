/*
 * Shows a grid of network icons and, when one is tapped, builds a share link around the short url
 * passed in the intent extra "url" and opens it through Common.openUrl. onCreate decodes the
 * drawables in imagesRes into bitmaps, hands them to the inner adapter and registers the activity
 * as the grid's click listener. The tapped grid position picks a prefix/suffix pair from webUrls,
 * so position n uses entries 2n and 2n+1, and the order of imagesRes must match the order of the
 * pairs. shortUrl is set once in onCreate and read on every click.
 */
package com.nornevik.wp.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import bnu.box.R;

import com.nornevik.wp.activity.ActivityFragmentLoginBase;
import com.nornevik.wp.util.Common;

import java.util.ArrayList;

public class SNSShare extends ActivityFragmentLoginBase implements
        AdapterView.OnItemClickListener {
    private GridView gridView;
    private ShareSNSAdapter adapter;
    // Prefix/suffix pairs per network; the short url goes between each pair
    private String[] webUrls = { "http://share.renren.com/share/buttonshare.do?link=",
            "&title=Hi~%EF%BC%8C%E6%88%91%E6%9C%80%E8%BF%91%E4%BD%BF%E7%94%A8%E4%BA%8615G%E8%B6%85%E5%A4%A7%E7%A9%BA%E9%97%B4%E5%85%8D%E8%B4%B9%E7%BD%91%E7%BB%9CU%E7%9B%98%E2%80%94%E9%85%B7%E7%9B%98%EF%BC%8C%E5%8F%AF%E5%9C%A8PC%E5%8F%8A%E6%89%8B%E6%9C%BA%E4%B8%8A%E4%BD%BF%E7%94%A8%EF%BC%8C%E6%97%A0%E6%96%87%E4%BB%B6%E7%B1%BB%E5%9E%8B%E5%8F%8A%E5%A4%A7%E5%B0%8F%E9%99%90%E5%88%B6%EF%BC%8C%E4%BC%A0%E8%BE%93%E9%80%9F%E5%BA%A6%E5%BF%AB%EF%BC%8C%E6%96%87%E4%BB%B6%E6%B0%B8%E4%B8%8D%E4%B8%A2%E5%A4%B1%EF%BC%8C%E4%B8%80%E8%B5%B7%E6%9D%A5%E4%BD%93%E9%AA%8C%E5%90%A7%EF%BC%81%E9%80%9A%E8%BF%87%E4%B8%8B%E9%9D%A2%E7%9A%84%E9%82%80%E8%AF%B7%E9%93%BE%E6%8E%A5%E6%B3%A8%E5%86%8C%EF%BC%8C%E4%BD%A0%E5%92%8C%E6%88%91%E9%83%BD%E5%B0%86%E9%A2%9D%E5%A4%96%E8%8E%B7%E5%BE%971GB%E7%9A%84%E9%85%B7%E7%9B%98%E7%A9%BA%E9%97%B4%EF%BC%81",
            "http://v.t.sina.com.cn/share/share.php?title=Hi~%EF%BC%8C%E6%88%91%E6%9C%80%E8%BF%91%E4%BD%BF%E7%94%A8%E4%BA%8615G%E8%B6%85%E5%A4%A7%E7%A9%BA%E9%97%B4%E5%85%8D%E8%B4%B9%E7%BD%91%E7%BB%9CU%E7%9B%98%E2%80%94%E9%85%B7%E7%9B%98%EF%BC%8C%E5%8F%AF%E5%9C%A8PC%E5%8F%8A%E6%89%8B%E6%9C%BA%E4%B8%8A%E4%BD%BF%E7%94%A8%EF%BC%8C%E6%97%A0%E6%96%87%E4%BB%B6%E7%B1%BB%E5%9E%8B%E5%8F%8A%E5%A4%A7%E5%B0%8F%E9%99%90%E5%88%B6%EF%BC%8C%E4%BC%A0%E8%BE%93%E9%80%9F%E5%BA%A6%E5%BF%AB%EF%BC%8C%E6%96%87%E4%BB%B6%E6%B0%B8%E4%B8%8D%E4%B8%A2%E5%A4%B1%EF%BC%8C%E4%B8%80%E8%B5%B7%E6%9D%A5%E4%BD%93%E9%AA%8C%E5%90%A7%EF%BC%81%E9%80%9A%E8%BF%87%E4%B8%8B%E9%9D%A2%E7%9A%84%E9%82%80%E8%AF%B7%E9%93%BE%E6%8E%A5%E6%B3%A8%E5%86%8C%EF%BC%8C%E4%BD%A0%E5%92%8C%E6%88%91%E9%83%BD%E5%B0%86%E9%A2%9D%E5%A4%96%E8%8E%B7%E5%BE%971GB%E7%9A%84%E9%85%B7%E7%9B%98%E7%A9%BA%E9%97%B4%EF%BC%81&url=",
            "&source=bookmark&appkey=SINA_APP_KEY_PLACEHOLDER",
            "http://www.kaixin001.com/repaste/share.php?rtitle=Hi~%EF%BC%8C%E6%88%91%E6%9C%80%E8%BF%91%E4%BD%BF%E7%94%A8%E4%BA%8615G%E8%B6%85%E5%A4%A7%E7%A9%BA%E9%97%B4%E5%85%8D%E8%B4%B9%E7%BD%91%E7%BB%9CU%E7%9B%98%E2%80%94%E9%85%B7%E7%9B%98%EF%BC%8C%E5%8F%AF%E5%9C%A8PC%E5%8F%8A%E6%89%8B%E6%9C%BA%E4%B8%8A%E4%BD%BF%E7%94%A8%EF%BC%8C%E6%97%A0%E6%96%87%E4%BB%B6%E7%B1%BB%E5%9E%8B%E5%8F%8A%E5%A4%A7%E5%B0%8F%E9%99%90%E5%88%B6%EF%BC%8C%E4%BC%A0%E8%BE%93%E9%80%9F%E5%BA%A6%E5%BF%AB%EF%BC%8C%E6%96%87%E4%BB%B6%E6%B0%B8%E4%B8%8D%E4%B8%A2%E5%A4%B1%EF%BC%8C%E4%B8%80%E8%B5%B7%E6%9D%A5%E4%BD%93%E9%AA%8C%E5%90%A7%EF%BC%81%E9%80%9A%E8%BF%87%E4%B8%8B%E9%9D%A2%E7%9A%84%E9%82%80%E8%AF%B7%E9%93%BE%E6%8E%A5%E6%B3%A8%E5%86%8C%EF%BC%8C%E4%BD%A0%E5%92%8C%E6%88%91%E9%83%BD%E5%B0%86%E9%A2%9D%E5%A4%96%E8%8E%B7%E5%BE%971GB%E7%9A%84%E9%85%B7%E7%9B%98%E7%A9%BA%E9%97%B4%EF%BC%81&rurl=",
            "&rcontent=Hi~%EF%BC%8C%E6%88%91%E6%9C%80%E8%BF%91%E4%BD%BF%E7%94%A8%E4%BA%8615G%E8%B6%85%E5%A4%A7%E7%A9%BA%E9%97%B4%E5%85%8D%E8%B4%B9%E7%BD%91%E7%BB%9CU%E7%9B%98%E2%80%94%E9%85%B7%E7%9B%98%EF%BC%8C%E5%8F%AF%E5%9C%A8PC%E5%8F%8A%E6%89%8B%E6%9C%BA%E4%B8%8A%E4%BD%BF%E7%94%A8%EF%BC%8C%E6%97%A0%E6%96%87%E4%BB%B6%E7%B1%BB%E5%9E%8B%E5%8F%8A%E5%A4%A7%E5%B0%8F%E9%99%90%E5%88%B6%EF%BC%8C%E4%BC%A0%E8%BE%93%E9%80%9F%E5%BA%A6%E5%BF%AB%EF%BC%8C%E6%96%87%E4%BB%B6%E6%B0%B8%E4%B8%8D%E4%B8%A2%E5%A4%B1%EF%BC%8C%E4%B8%80%E8%B5%B7%E6%9D%A5%E4%BD%93%E9%AA%8C%E5%90%A7%EF%BC%81%E9%80%9A%E8%BF%87%E4%B8%8B%E9%9D%A2%E7%9A%84%E9%82%80%E8%AF%B7%E9%93%BE%E6%8E%A5%E6%B3%A8%E5%86%8C%EF%BC%8C%E4%BD%A0%E5%92%8C%E6%88%91%E9%83%BD%E5%B0%86%E9%A2%9D%E5%A4%96%E8%8E%B7%E5%BE%971GB%E7%9A%84%E9%85%B7%E7%9B%98%E7%A9%BA%E9%97%B4%EF%BC%81+", };
    /**
     * One icon per pair in webUrls; an icon added without a matching pair would make its tap index
     * past the end of webUrls.
     */
    private int[] imagesRes = { R.drawable.kb_ic_share_renren,
            R.drawable.kb_ic_share_sina, R.drawable.kb_ic_kaixin, };
    /**
     * Read from the "url" extra; stays null when the activity starts without extras.
     */
    private String shortUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_share_invite_link);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        // Without extras the method returns before the grid gets an adapter or a click listener,
        // so no icons are shown.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        shortUrl = intent.getExtras().getString("url");
        gridView = (GridView) findViewById(R.id.share_gridview);
        adapter = new ShareSNSAdapter();
        // Decodes one step ahead: each pass adds the current bitmap and then decodes the next.
        // With three icons, pass 0 adds icon 0 and decodes icon 1, and pass 2 adds icon 2 and
        // decodes nothing, so b ends as the last icon.
        Bitmap b = BitmapFactory.decodeResource(getResources(), imagesRes[0]);
        for (int i = 0; i < imagesRes.length; i++) {
            adapter.addItem(b);
            if (i + 1 < imagesRes.length) {
                b = BitmapFactory.decodeResource(getResources(),
                        imagesRes[i + 1]);
            }
        }
        // Columns take the width of that last icon only, so icons of other widths still get this
        // column width.
        gridView.setColumnWidth(b.getWidth());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Position 1, for example, joins webUrls[2], the short url and webUrls[3].
        String url = webUrls[position * 2] + shortUrl
                + webUrls[position * 2 + 1];
        // The third pair's suffix is a content parameter, so the short url is appended once more
        // after it and appears both as the link and at the end of the text.
        if (position == 2) {
            url += shortUrl;
        }
        Common.openUrl(this, url);
    }

    /**
     * Keeps the decoded bitmaps in the order they were added; a grid position equals an index in
     * this list and the index of a pair in webUrls.
     */
    class ShareSNSAdapter extends BaseAdapter {

        private ArrayList<Bitmap> images = new ArrayList<Bitmap>();

        public ShareSNSAdapter() {
        }

        public void addItem(Bitmap bm) {
            images.add(bm);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            if (position >= 0 && position < images.size())
                return images.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            ImageView imageView;
            // A new view is sized as a square whose side is the bitmap's width; a recycled view
            // keeps the size it got when first created.
            if (convertView == null) {
                imageView = new ImageView(SNSShare.this);

                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        images.get(position).getWidth(), images.get(position)
                                .getWidth()));
            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setImageBitmap(images.get(position));
            return imageView;
        }
    }
}
