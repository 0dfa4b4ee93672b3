/*
 * Runs the program end to end in the Robolectric host and prints what each step shows: a license
 * check, the push service's diagnostics screen and the sign-in screen. The store and push servers
 * start first, the store URL is rewritten to the local origin and an account is added, so every
 * later step talks to local servers. The diagnostics screen comes after the service has logged in
 * and its binder has been registered. The service and both servers are stopped at the end.
 */
package com.google.android.gsf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.AsynchRequestRunner;
import com.android.vending.ServiceLocator;
import com.android.vending.api.CheckLicenseService;
import com.android.vending.api.RequestManager;
import com.android.vending.model.CheckLicenseRequest;
import com.google.android.gsf.gtalkservice.diagnostics.GTalkDiagnostics;
import com.google.android.gsf.gtalkservice.service.GTalkService;
import com.google.android.gsf.login.UsernamePasswordActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.PushServer;
import standin.StoreApiServer;

/**
 * Starts the program in its host with the stand-in servers and prints what its screens show.
 * Run with: mvn -B -ntp test -Dtest=Start
 */
@RunWith(AppTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        StoreApiServer storeServer = new StoreApiServer();
        PushServer pushServer = TestUtil.startPushServer(5 * 60 * 1000);
        TestUtil.putSetting("url_rewrite:https://android.clients.google.com",
                storeServer.getOrigin());
        TestUtil.addAccount("android", "androidsecure");

        // licence receives the response code on success or the Throwable on failure, and the print
        // below shows whichever one arrived.
        final AtomicReference<Object> licence = new AtomicReference<Object>();
        ServiceLocator.getAsynchRequestRunner().runRequest(
                new AsynchRequestRunner.ManagedAsynchRequest() {
                    public void doRequest(RequestManager requestManager) throws
                            com.android.vending.api.ApiException, java.io.IOException {
                        CheckLicenseService service = new CheckLicenseService(requestManager);
                        service.queueCheckLicense(new CheckLicenseRequest("com.example.app", 1, 7L));
                        requestManager.performRequests();
                        licence.set(service.getCheckLicenseResponse().getResponseCode());
                    }

                    public void onException(Throwable t) {
                        licence.set(t);
                    }
                });
        TestUtil.waitFor(() -> licence.get() != null);
        System.out.println("== Licence check for com.example.app: response code " + licence.get());

        // create followed by startCommand(0, 1) starts the service. The wait below blocks until
        // its main endpoint reports the logged-in state.
        ServiceController<GTalkService> service = Robolectric.buildService(GTalkService.class)
                .create().startCommand(0, 1);
        TestUtil.waitFor(() -> service.get().getMainEndpoint().getConnectionState().isLoggedIn());
        // Registers the running service's binder under the GTalkService component name, so a bind
        // to that component is answered by this instance.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, GTalkService.class),
                service.get().onBind(new Intent()));
        GTalkDiagnostics diagnostics = Robolectric.buildActivity(GTalkDiagnostics.class).setup().get();
        // Idling the main looper runs pending main-thread work before the service_dump text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Diagnostics screen:\n"
                + ((TextView) diagnostics.findViewById(R.id.service_dump)).getText());

        // Starts the sign-in activity with addAccount set to true, then prints its title, the two
        // field hints and the button text.
        UsernamePasswordActivity signIn = Robolectric.buildActivity(UsernamePasswordActivity.class,
                new Intent().putExtra("addAccount", true)).setup().get();
        System.out.println("== Sign-in screen: "
                + ((TextView) signIn.findViewById(R.id.title)).getText()
                + " | username: " + ((EditText) signIn.findViewById(R.id.username_edit)).getHint()
                + " | password: " + ((EditText) signIn.findViewById(R.id.password_edit)).getHint()
                + " | " + ((TextView) signIn.findViewById(R.id.next_button)).getText());

        // Stops the service first, then the push server it is connected to, then the store server.
        service.destroy();
        pushServer.stop();
        storeServer.stop();
    }
}
