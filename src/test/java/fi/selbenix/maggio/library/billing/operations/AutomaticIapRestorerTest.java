package fi.selbenix.maggio.library.billing.operations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutomaticIapRestorerTest {

    /** Without a store on the device the restore still answers, so the library goes on to sync its issues. */
    @Test
    public void restoreWithoutAStoreAnswersNothingToSync() {
        List<String> receipts = new ArrayList<>();
        new AutomaticIapRestorer(true, RuntimeEnvironment.getApplication()).restoreMaggioPurchases(receipt -> {
            receipts.add(receipt);
            return Unit.INSTANCE;
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, receipts.size());
        assertEquals(null, receipts.get(0));
    }
}
