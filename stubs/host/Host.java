// Stand-in for the OSGi host and the platform's services.
package host;

import com.ge.dspmicro.autoenroll.certificate.impl.Enroller;
import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.osgi.service.event.Event;

/** Binds itself to an Enroller as both services and sends it one event a line. */
public class Host implements IClientIdentity, ICommandDispatcher {
    public final List<EdgeCommand> dispatched = new ArrayList<EdgeCommand>();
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
            throw new PredixCloudIdentityException("No certificate");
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

    public static Enroller start(Host host) {
        Enroller enroller = new Enroller();
        enroller.setClientIdentityService(host);
        enroller.setICommandDispatcherService(host);
        enroller.activate(null);
        return enroller;
    }

    public static void send(Enroller enroller, String topic) {
        enroller.handleEvent(new Event("com/ge/dspmicro/device/ClientIdentity/" + topic, (Map<String, ?>) null));
    }

    public static void main(String[] args) {
        Enroller enroller = start(new Host(args.length > 1 ? args[1] : null, AuthMode.valueOf(args[0])));
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            send(enroller, in.nextLine().trim());
        }
        enroller.deactivate(null);
    }
}
