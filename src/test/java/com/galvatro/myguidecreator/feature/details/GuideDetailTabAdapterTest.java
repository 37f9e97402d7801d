package com.galvatro.myguidecreator.feature.details;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.galvatro.myguidecreator.feature.details.adapter.GuideDetailTabAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class GuideDetailTabAdapterTest {

    @Test
    public void clearListEmptiesPagesAndTitlesAndNotifies() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        GuideDetailTabAdapter adapter = new GuideDetailTabAdapter(activity.getSupportFragmentManager());
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        Fragment video = new Fragment();
        adapter.addFragment("Video", video);
        adapter.addFragment("PDF", new Fragment());
        assertEquals(2, adapter.getCount());
        assertSame(video, adapter.getItem(0));
        assertEquals("PDF", adapter.getPageTitle(1));

        adapter.clearList();
        assertEquals(0, adapter.getCount());
        assertEquals(1, changes[0]);
        Fragment gif = new Fragment();
        adapter.addFragment("GIF", gif);
        assertSame(gif, adapter.getItem(0));
        assertEquals("GIF", adapter.getPageTitle(0));
    }
}
