/*
 * Shows the MoreGames singleton's icon paths as a full-width ListView of images. Paths that are
 * files on disk are decoded directly, and the others are read from the app's assets. A tap passes
 * its row position to MoreGames, and destroying the page tells MoreGames it closed.
 */
package com.common.android.moregame;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The more-games page ({@link MoreGames#show(int)}): the icons of the games, a tap opens that game's store page.
 * Extras: "or" the screen orientation, "an" the game to scroll to.
 */
public class MoreGamesActivityForJNI extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getIntent().getIntExtra("or", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

        final MoreGames moreGames = MoreGames.getInstance();
        // With no MoreGames instance there is nothing to list, so the page closes before any
        // adapter is built.
        if (moreGames == null) {
            finish();
            return;
        }
        final List<String> icons = moreGames.getIconsPath();
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, 0, icons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused only if it is an ImageView, the only kind this adapter
                // creates.
                ImageView icon = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                icon.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                icon.setAdjustViewBounds(true);
                String path = getItem(position);
                if (new File(path).isFile()) {
                    icon.setImageBitmap(BitmapFactory.decodeFile(path));
                } else { // the local list's picture, in the app's assets
                    try (InputStream in = getAssets().open(path)) {
                        icon.setImageBitmap(BitmapFactory.decodeStream(in));
                    } catch (IOException e) {
                        // If an asset can't be opened, the row is cleared so it does not keep a
                        // recycled row's old icon.
                        icon.setImageBitmap(null);
                    }
                }
                return icon;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> moreGames.clickedMoreGameButton(position));
        // Scrolls to the requested game, or to the first row when no "an" extra is given.
        list.setSelection(getIntent().getIntExtra("an", 0));
        setContentView(list);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked for null again, since onCreate may have finished without an instance.
        MoreGames moreGames = MoreGames.getInstance();
        if (moreGames != null) {
            moreGames.notifyMoreGamesClosed();
        }
    }
}
