/*
 * Starts and reacts to certificate-based enrollment of the device's client identity as an OSGi
 * component. On activation it enrolls if the device is not enrolled and auto-enroll parameters are
 * defined; later, a READY_TO_ENROLL_CERT_BASED event takes the same path. Every enrollment runs on
 * one background thread, which checks the enrolled state again before calling the identity
 * service. After an ENROLLED event, and only in JWT auth mode, it sends a refresh command to the
 * Machine command handler. Deactivation shuts the thread down.
 */
package com.ge.dspmicro.autoenroll.certificate.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wildcard topic subscribes to every ClientIdentity event, but handleEvent acts on only two
 * topics and ignores the rest.
 */
@Component(name = Enroller.SERVICE_PID, immediate = true, configurationPolicy = ConfigurationPolicy.ignore, properties = {
        "event.topics=com/ge/dspmicro/device/ClientIdentity/*" })
public class Enroller implements EventHandler {
    public static final String SERVICE_PID = "com.ge.dspmicro.autoenroller.certificate";

    private static Resources _resource = Resources.getInstance();

    private static Logger _logger = LoggerFactory.getLogger(Enroller.class);

    private IClientIdentity clientIdentity;

    private ICommandDispatcher dispatcher;

    private static final String MACHINE_COMMAND_HANDLER = "Machine";
    private static final String REFRESH_COMMAND = "refresh";

    // One worker thread runs enrollment tasks one at a time, so a later task sees the result of an
    // earlier one through isEnrolled.
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Activate
    public void activate(ComponentContext ctx) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resource.getString("Enroller.activating"));
        }
        // auto-enrollment if not enrolled and auto-enrollment parameters are defined
        if (!clientIdentity.isEnrolled() && clientIdentity.autoEnrollParamsDefined()) {
            enroll();
        }
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resource.getString("Enroller.deactivating"));
        }
        // shutdownNow interrupts an enrollment that is running and drops any that are still
        // queued.
        executor.shutdownNow();
    }

    @Reference
    public void setClientIdentityService(IClientIdentity clientIdentityService) {
        this.clientIdentity = clientIdentityService;
    }

    public void unsetClientIdentityService(IClientIdentity clientIdentityService) {
        this.clientIdentity = null;
    }

    @Reference
    public void setICommandDispatcherService(ICommandDispatcher commandDispatcherService) {
        this.dispatcher = commandDispatcherService;
    }

    public void unsetICommandDispatcherService(ICommandDispatcher commandDispatcherService) {
        this.dispatcher = null;
    }

    // Returns at once after queuing the task, so callers never block on the network enrollment,
    // and failures are only logged.
    private void enroll() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Enroll only if not already enrolled to avoid sending multiple enrollment requests to server
                    if (clientIdentity.isEnrolled()) {
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("Device is already enrolled but enroll was triggered. Will not attempt again");
                        }
                        return;
                    }

                    _logger.info(_resource.getString("Enroller.triggering_enrollment"));
                    clientIdentity.enrollCertificateBased();
                    _logger.info(_resource.getString("Enroller.enrollment_successful"));
                } catch (PredixCloudIdentityException e) {
                    _logger.error(_resource.getString("Enroller.enrollment_failed"), e);
                }
            }
        });
    }

    @Override
    public synchronized void handleEvent(final Event event) {

        // Runs the handling with this component's own permissions when a security manager checks
        // the caller's stack.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {

            @Override
            public Void run() {
                String topic = event.getTopic();

                // The isEnrolled test here avoids queuing a task when already enrolled; the task
                // still rechecks.
                if ("com/ge/dspmicro/device/ClientIdentity/READY_TO_ENROLL_CERT_BASED".equals(topic) && !clientIdentity.isEnrolled()) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(_resource.getString("Enroller.enrolling"));
                    }

                    enroll();
                } else if ("com/ge/dspmicro/device/ClientIdentity/ENROLLED".equals(topic)) {
                    // Other auth modes need no refresh, so nothing is dispatched.
                    if (clientIdentity.getAuthMode() != AuthMode.JWT)
                        return null;

                    if (_logger.isDebugEnabled()) {
                        _logger.debug(_resource.getString("Enroller.restarting"));
                    }

                    // Send a refresh command to the machine command handler
                    EdgeCommand edgeCommand = EdgeCommand.newBuilder().setCommand(REFRESH_COMMAND).setCommandHandlerType(MACHINE_COMMAND_HANDLER).build();
                    dispatcher.dispatchCommand(edgeCommand);
                }

                return null;
            }
        });
    }
}
