// Stand-in for the OSGi host and the platform's client identity and command dispatcher services.
package host;

import com.ge.dspmicro.autoenroll.certificate.impl.Enroller;
import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.event.Event;

/** Binds itself as both services of an Enroller and sends it one event a line of input. */
public class Host implements IClientIdentity, ICommandDispatcher {
    public final List<EdgeCommand> dispatched = new CopyOnWriteArrayList<EdgeCommand>();
    private final String certificate;
    private final AuthMode authMode;
    private volatile boolean enrolled;

    public Host(String certificate, AuthMode authMode) {
        this.certificate = certificate;
        this.authMode = authMode;
    }

    @Override
    public boolean isEnrolled() {
        return enrolled;
    }

    @Override
    public boolean autoEnrollParamsDefined() {
        return certificate != null;
    }

    @Override
    public void enrollCertificateBased() throws PredixCloudIdentityException {
        if (certificate == null) {
            throw new PredixCloudIdentityException("No certificate to enroll with");
        }
        enrolled = true;
    }

    @Override
    public AuthMode getAuthMode() {
        return authMode;
    }

    @Override
    public void dispatchCommand(EdgeCommand command) {
        System.out.println("dispatched " + command.getCommand() + " to " + command.getCommandHandlerType());
        dispatched.add(command);
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(args.length > 1 ? args[1] : null, AuthMode.valueOf(args[0]));
        Enroller enroller = new Enroller();
        enroller.setClientIdentityService(host);
        enroller.setICommandDispatcherService(host);
        enroller.activate(null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (!line.trim().isEmpty()) {
                enroller.handleEvent(new Event("com/ge/dspmicro/device/ClientIdentity/" + line.trim(), (Map<String, ?>) null));
            }
        }
        enroller.deactivate(null);
        Thread.sleep(1000);
        System.exit(0);
    }
}
