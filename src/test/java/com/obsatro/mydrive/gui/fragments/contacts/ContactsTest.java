/*
 * Exercises MainActivity's contacts screen under Robolectric against three fixed postal-address
 * rows served through the shadow content resolver. Each test opens the screen from drawer position
 * 3 and picks a row. One address puts an editable contact marker on the map, and that marker's
 * balloon writes the street back. An address naming only a city opens search results to choose
 * from, and an address matching nothing shows an error dialog. Another test asks for the contacts
 * permission and shows the list once it is granted.
 */
package com.obsatro.mydrive.gui.fragments.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.obsatro.mydrive.trafficviewer.gui.SearchTestSupport.await;
import static com.obsatro.mydrive.trafficviewer.gui.SearchTestSupport.map;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.components.TTDialogFragment;
import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.trafficviewer.gui.SearchResultsFragment;
import com.obsatro.mydrive.trafficviewer.gui.SearchTestSupport;
import com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Built fresh in setup; every helper reads its fragments and views.
     */
    private MainActivity mMain;

    /** Three contacts with an address: one place, a city of several, and a place that is nowhere. */
    @Before
    public void openTheAppWithContacts() {
        StandInServer.start();
        // Read and write are both granted first so the list opens directly; the permission test
        // denies write again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        // getLong and getString below take positions in this column list, e.g. 4 is
        // FORMATTED_ADDRESS, so the order here is what the screen reads.
        MatrixCursor rows = new MatrixCursor(new String[] {StructuredPostal.CONTACT_ID, StructuredPostal._ID,
                StructuredPostal.DISPLAY_NAME, StructuredPostal.PHOTO_THUMBNAIL_URI, StructuredPostal.FORMATTED_ADDRESS});
        // The rows become list positions 0, 1 and 2 used by pickContact; _ID 11 is the data row id
        // the update test expects as its selection argument.
        rows.addRow(new Object[] {1, 11, "Ann", null, "Keizersgracht 324, Amsterdam"});
        rows.addRow(new Object[] {2, 12, "Bob", null, "Amsterdam"});
        rows.addRow(new Object[] {3, 13, "Cy", null, "Nowhere 1"});
        // The shadow resolver returns this same cursor object for every query on the URI, so it
        // delegates to the MatrixCursor and overrides only the calls the screen makes.
        contacts().setCursor(StructuredPostal.CONTENT_URI, new BaseCursor() {
            @Override
            public void setQuery(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                // Each query rewinds to before the first row, so a later query, e.g. after going
                // back to the list, sees all three rows again.
                rows.moveToPosition(-1);
            }

            @Override
            public boolean moveToNext() {
                return rows.moveToNext();
            }

            @Override
            public long getLong(int column) {
                return rows.getLong(column);
            }

            @Override
            public String getString(int column) {
                return rows.getString(column);
            }

            // Closing does nothing, so the shared rows are still readable when the screen queries
            // again.
            @Override
            public void close() {
            }
        });
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aContactAtOnePlaceGoesToTheMap_updatingItsAddressWritesItBack() {
        // RawContacts queries are answered only with a count of 1; other calls fall through to
        // BaseCursor.
        contacts().setCursor(RawContacts.CONTENT_URI, new BaseCursor() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public void close() {
            }
        });
        pickContact(0);
        // Polls until the editable contact marker is on the map; the get() below relies on that.
        await(() -> map(mMain).getMarker(MarkerType.CONTACT_EDITABLE).isPresent());
        GenericPointMarker ann = map(mMain).getMarker(MarkerType.CONTACT_EDITABLE).get();
        assertEquals("Ann", title(ann));
        // A tolerance of 0 demands exactly this latitude for the first row's address.
        assertEquals(52.37161, ann.getLocation().getLat(), 0);

        // The balloon's action buttons are told apart by tag; comparing with == works because each
        // tag is the enum constant itself.
        ViewGroup actions = (ViewGroup) ann.getBalloonView(mMain).findViewById(R.id.ll_balloon_main_actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (actions.getChildAt(i).getTag() == BalloonAction.UPDATE_ADDRESS) {
                ((Button) actions.getChildAt(i)).performClick();
            }
        }
        // The first recorded update must carry the street part of the address and select data row
        // 11, the _ID of the first cursor row.
        ShadowContentResolver.UpdateStatement update = contacts().getUpdateStatements().get(0);
        assertEquals("Keizersgracht 324", update.getContentValues().getAsString(StructuredPostal.STREET));
        assertEquals("11", update.getSelectionArgs()[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aContactAtSeveralPlacesIsPickedFromTheSearch_afterBackTheContactsShowAgain() {
        // The second row holds only a city, so picking it opens search results with that text
        // filled in rather than placing a marker.
        pickContact(1);
        await(() -> shown() instanceof SearchResultsFragment);
        assertEquals("Amsterdam", ((EditText) mMain.findViewById(R.id.et_search)).getText().toString());
        // The plain idle runs the back pop; the two-second idle lets delayed work finish before
        // the contacts list is expected again.
        mMain.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown() instanceof ContactsFragment);

        // Picking again only lists three rows because setQuery rewound the shared cursor.
        pickContact(1);
        // Results arrive asynchronously, so the wait covers the fragment, its first page existing
        // and that page holding three entries.
        await(() -> shown() instanceof SearchResultsFragment && results() != null && results().getCount() == 3);
        // The third result's address is read before the click so its centre can be compared with
        // where the marker lands.
        Address third = ((LocationListItem<Address>) results().getItemAtPosition(2)).getRepresentedObject();
        results().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Chosen from search, the marker is of type CONTACT, not the CONTACT_EDITABLE type used
        // for a single-place contact.
        GenericPointMarker bob = map(mMain).getMarker(MarkerType.CONTACT).get();
        assertEquals("Bob", title(bob));
        assertEquals(third.getGeometry().getCenter().getLatitude(), bob.getLocation().getLat(), 0);
    }

    @Test
    public void aContactAtNoPlaceShowsTheErrorDialog() {
        // The third row's address matches nothing; the test waits for a TTDialogFragment, found by
        // its class name as tag.
        pickContact(2);
        await(() -> mMain.getSupportFragmentManager().findFragmentByTag(TTDialogFragment.class.getName()) != null);
    }

    @Test
    public void withoutThePermissionItIsAskedFor_grantingItShowsTheContacts() {
        // Denying only write, with read still granted, is enough for the screen to ask; the
        // request lists write as its second permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        ((ListView) mMain.findViewById(R.id.lv_drawer)).performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Here the shown fragment is the permission prompt, not the list.
        shown().getView().findViewById(R.id.btn_contacts_permission_allow).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(mMain).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CONTACTS, request.requestedPermissions[1]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // The result is delivered by hand with both permissions granted, since the request itself
        // gets no answer in the test.
        mMain.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // After the grant the list shows all three rows and the back stack holds one entry, so
        // granting did not add a second screen.
        assertEquals(3, ((ListView) shown().getView()).getCount());
        assertEquals(1, mMain.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Opens contacts from drawer position 3, checks that three rows are listed and clicks one;
     * each idle runs the fragment change or the click's posted work.
     */
    private void pickContact(int position) {
        ((ListView) mMain.findViewById(R.id.lv_drawer)).performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) shown().getView();
        assertEquals(3, list.getCount());
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(GenericPointMarker marker) {
        return ((TextView) marker.getBalloonView(mMain).findViewById(R.id.tv_balloon_title)).getText().toString();
    }

    /**
     * Shadow of the app's content resolver, where cursors are registered and update statements are
     * recorded.
     */
    private ShadowContentResolver contacts() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    }

    private Fragment shown() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * First page of the search results, or null until it exists, which the await conditions allow
     * for.
     */
    private ListView results() {
        return SearchTestSupport.page(shown(), 0);
    }
}
