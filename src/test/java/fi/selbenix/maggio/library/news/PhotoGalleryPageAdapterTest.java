/*
 * Checks that a gallery page destroyed before its photo file exists is not filled in when the file
 * arrives later. Two pages share one photo whose local path is resolved inside a temporary folder.
 * Page 0 is destroyed, the file is copied in, and once page 1 shows the image, page 0's image view
 * must still be empty.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.news.model.NewsPhoto;
import fi.selbenix.maggio.library.util.PicassoHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Unit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The gallery's pages of a photo that is still on its way to the disk.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryPageAdapterTest {
    /**
     * A fresh folder for each test, so the photo file starts absent.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void destroyedPageIsNotLoadedWhenItsPhotoArrives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppdataNetworking networking = new AppdataNetworking(app);
        // The image loader's holder is configured with the app's HTTP client before any page is
        // made.
        PicassoHolder.configure(app, networking.getHttpClient(), networking);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The name 1.png is resolved by the path function below into the temp folder, the same
        // place the file is later copied to.
        NewsPhoto photo = new NewsPhoto("https://publisher.example/1.png", null, "1.png", null, false, null);
        // Listing the same photo twice gives two pages that watch one file.
        PhotoGalleryPageAdapter adapter = new PhotoGalleryPageAdapter(activity, new ArrayList<>(Arrays.asList(photo, photo)),
                () -> Unit.INSTANCE, () -> 1f, name -> new File(temp.getRoot(), name).getPath());
        FrameLayout container = new FrameLayout(activity);
        // Both pages are made while the file is missing, so each starts out waiting for it.
        View destroyed = (View) adapter.instantiateItem(container, 0);
        View kept = (View) adapter.instantiateItem(container, 1);

        // The page is destroyed before the file exists; the copy that follows is what a pending
        // load would react to.
        adapter.destroyItem(container, 0, destroyed);
        Files.copy(new File("stubs/data/served/news/images/1.png").toPath(), new File(temp.getRoot(), "1.png").toPath());
        // Both pages watch the same file, so once the kept page shows it the destroyed one would have been loaded too.
        ImageView keptPhoto = kept.findViewById(R.id.m_gallery_photo);
        StartedApp.idleUntil(() -> keptPhoto.getDrawable() != null);

        assertNotNull(keptPhoto.getDrawable());
        // The test still holds the destroyed page's view, so an empty image here shows the load
        // was dropped, not that the view went away.
        assertNull(((ImageView) destroyed.findViewById(R.id.m_gallery_photo)).getDrawable());
    }
}
