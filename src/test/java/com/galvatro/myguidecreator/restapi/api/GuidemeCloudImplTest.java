/*
 * Tests the cloud client end to end. Before each test, SignedInHost.start() runs and the client is
 * read from MyGuideApplication.mCloud afterwards. Each test blocks on the rx Single of every call
 * with toBlocking().value() and checks the decoded response. Some tests chain calls on a tour they
 * create first: the id returned by the create call feeds the edit, publish, step and delete calls,
 * and a later detail fetch observes their effect. Failed calls are checked through the cause of
 * the RuntimeException that the blocking call throws.
 */
package com.galvatro.myguidecreator.restapi.api;

import com.galvatro.myguidecreator.SignedInHost;
import com.galvatro.myguidecreator.example.HostDevice;
import com.galvatro.myguidecreator.restapi.model.LogInBody;
import com.galvatro.myguidecreator.restapi.model.LogInResponse;
import com.galvatro.myguidecreator.restapi.model.StepDeleteBody;
import com.galvatro.myguidecreator.restapi.model.StepImageUploadData;
import com.galvatro.myguidecreator.restapi.model.StepPostBody;
import com.galvatro.myguidecreator.restapi.model.StepPostStep;
import com.galvatro.myguidecreator.restapi.model.TokenApiData;
import com.galvatro.myguidecreator.restapi.model.Tour;
import com.galvatro.myguidecreator.restapi.model.TourDeleteBody;
import com.galvatro.myguidecreator.restapi.model.TourEditBody;
import com.galvatro.myguidecreator.restapi.model.TourPostBody;
import com.galvatro.myguidecreator.restapi.model.TourPublishBody;
import com.galvatro.myguidecreator.restapi.model.TourUnlockBody;
import com.galvatro.myguidecreator.util.AppSessionManager;
import com.galvatro.myguidecreator.util.MyGuideApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import rx.Single;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GuidemeCloudImplTest {

    /**
     * Replaced before every test, so no test sees a client left over from another.
     */
    private GuidemeCloudImpl cloud;

    /**
     * Runs before each test; the client is read only after SignedInHost.start() returns.
     */
    @Before
    public void signIn() throws Exception {
        SignedInHost.start();
        cloud = MyGuideApplication.mCloud;
    }

    /**
     * Creates a tour with only its title set and blocks for the answer; the id comes from
     * data.tour.tour_id of the create response.
     */
    private int newTour(String title) {
        TourPostBody body = new TourPostBody();
        body.tour_title = title;
        return cloud.postTour(body).toBlocking().value().data.tour.tour_id;
    }

    /**
     * The id is sent as a string, so 7 becomes "7"; the result is data.tour of the detail answer.
     */
    private Tour detail(int id) {
        return cloud.getTourDetailInfo(String.valueOf(id)).toBlocking().value().data.tour;
    }

    /**
     * The blocking call must throw a RuntimeException whose cause carries the Single's error; its
     * message is compared whole, for example "404--Not Found".
     */
    private static void assertFailsWith(String message, Single<?> call) {
        assertEquals(message, assertThrows(RuntimeException.class, () -> call.toBlocking().value()).getCause().getMessage());
    }

    @Test
    public void guideIsCreatedRenamedPublishedUnlockedAndDeleted() {
        int id = newTour("Draft guide");
        TourEditBody edit = new TourEditBody();
        edit.tour_id = id;
        edit.tour_title = "Renamed guide";
        // The edit call answers with the updated tour, so the new title can be checked without a
        // separate fetch.
        assertEquals("Renamed guide", cloud.getEditSearch(edit).toBlocking().value().data.tour.tour_title);
        TourPublishBody publish = new TourPublishBody();
        publish.tour_id = id;
        cloud.postTourPublish(publish).toBlocking().value();
        Tour published = detail(id);
        assertEquals("Renamed guide", published.tour_title);
        assertEquals("1", published.is_published);
        // The same body is posted a second time, and the detail must then read "0", so this test
        // expects publish to toggle rather than only set.
        cloud.postTourPublish(publish).toBlocking().value();
        assertEquals("0", detail(id).is_published);
        TourUnlockBody unlock = new TourUnlockBody();
        unlock.tour_id = id;
        // 1000 is the response code these tests take as success.
        assertEquals(1000, cloud.postTourUnlock(unlock).toBlocking().value().code);
        TourDeleteBody delete = new TourDeleteBody();
        delete.tour_id = String.valueOf(id);
        assertEquals(1000, cloud.postTourDelete(delete).toBlocking().value().code);
        // Once the tour is deleted, fetching it must fail with the 404 message.
        assertFailsWith("404--Not Found", cloud.getTourDetailInfo(String.valueOf(id)));
    }

    @Test
    public void stepIsAddedWithAnUploadedImageAndDeleted() throws Exception {
        int id = newTour("Guide with a step");
        // The bytes are only compared after the round trip, so they need not form a complete
        // image.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        StepImageUploadData image = cloud.postStepImageUpload(RequestBody.create(MediaType.parse("image/png"), png))
                .toBlocking().value().data;
        // The CDN signature is appended to the returned path before downloading, and the
        // downloaded body must equal the uploaded bytes exactly.
        assertArrayEquals(png, cloud.getImage(image.image_path + MyGuideApplication.mCDNSignature)
                .toBlocking().value().bytes());
        StepPostBody body = new StepPostBody();
        body.tour_id = id;
        body.step_title = "Open invoices";
        // The step refers to the upload by its image_id, while the check below compares against
        // its image_path.
        body.step_image = image.image_id;
        StepPostStep step = cloud.postStep(body).toBlocking().value().data.step;
        assertEquals(image.image_path, detail(id).steps.get(0).image_url);
        StepDeleteBody delete = new StepDeleteBody();
        // The step id comes back as a string but the delete body takes an int, hence the parse.
        delete.step_id = Integer.parseInt(step.step_id);
        assertEquals(1000, cloud.postStepDelete(delete).toBlocking().value().code);
        assertTrue(detail(id).steps.isEmpty());
        // Deleting the same step a second time must fail with 404.
        assertFailsWith("404--Not Found", cloud.postStepDelete(delete));
    }

    @Test
    public void accessTokenApiIssuesFreshTokens() {
        TokenApiData tokens = cloud.getAccessTokenApi().toBlocking().value().data;
        // The newly issued access token must differ from the one stored for the signed-in user.
        assertNotEquals(new AppSessionManager(RuntimeEnvironment.getApplication()).getUser().accesstoken, tokens.accesstoken);
        assertTrue(!tokens.accesstoken.isEmpty() && !tokens.refreshtoken.isEmpty());
    }

    @Test
    public void rejectedOrFailedCallsEndInTheirError() throws Exception {
        LogInBody body = new LogInBody();
        body.email_id = "ada@example.org";
        body.password = "wrong-pass";
        // The timeout bounds how long the wrong-password login may take before its 401 is checked.
        assertFailsWith("401--Unauthorized", cloud.loginUser(body).timeout(10, TimeUnit.SECONDS));
        // A file URL without the CDN signature must be refused with 403.
        assertFailsWith("403--Forbidden", cloud.getImage(HostDevice.start().url() + "files/intro.gif"));
        Throwable refused = assertThrows(RuntimeException.class,
                () -> cloud.getImage(SignedInHost.unreachableUrl() + "intro.gif").toBlocking().value()).getCause();
        // A host that cannot be reached surfaces as a ConnectException cause, not as an HTTP
        // status message.
        assertTrue(refused instanceof ConnectException);
        // Only this last call in the test runs with the "expired" token, which must be rejected
        // with 401.
        GuidemeCloudImpl.mGuidemeRestfulService.setHeaderAccessTokenKey("expired");
        assertFailsWith("401--Unauthorized", cloud.getTourList(50, 0, "1", ""));
    }

    @Test
    public void loginUserSignsInByEmail() {
        LogInBody body = new LogInBody();
        body.email_id = "ada@example.org";
        body.password = "guide-pass-1";
        // Signs in with the correct password for the same address that was refused above.
        LogInResponse answer = cloud.loginUser(body).toBlocking().value();
        assertEquals(1000, answer.code);
        assertEquals("ada@example.org", answer.data.user.userEmail);
    }
}
