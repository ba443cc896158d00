package com.ge.dspmicro.autoenroll.certificate.impl;

import static host.Host.send;
import static host.Host.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;

import java.util.concurrent.atomic.AtomicInteger;

import host.Host;

import org.junit.Test;

/** Runs Enroller's jobs with the stand-in host bound as both of its services. */
public class EnrollerTest {
    private static final String READY = "READY_TO_ENROLL_CERT_BASED";

    /**
     * Every host a test makes shares this counter, so expected totals add up across hosts. JUnit 4
     * makes a new instance for each test method, so each test starts at zero.
     */
    private final AtomicInteger attempts = new AtomicInteger();

    // Counts attempts, which wait while the test holds its lock.
    private Host host(String certificate, AuthMode authMode) {
        return new Host(certificate, authMode) {
            @Override
            public void enrollCertificateBased() throws PredixCloudIdentityException {
                attempts.incrementAndGet();
                // The count goes up before the lock, so a blocked attempt is already counted.
                synchronized (EnrollerTest.this) {
                    super.enrollCertificateBased();
                }
            }
        };
    }

    // Polls up to five seconds, then gives an extra attempt a moment.
    private void awaitAttempts(int expected) throws InterruptedException {
        for (int i = 0; i < 500 && attempts.get() < expected; i++) {
            Thread.sleep(10);
        }
        // This pause gives a late extra attempt time to appear, so the exact check below fails on
        // one too many. For example, 2 expected and 3 seen fails.
        Thread.sleep(100);
        assertEquals(expected, attempts.get());
    }

    @Test
    public void activationEnrollsOnlyWithCertificate() throws Exception {
        Host host = host("device.pem", AuthMode.JWT);
        start(host);
        awaitAttempts(1);
        assertTrue(host.isEnrolled());
        // Without a certificate only the request tries.
        send(start(host(null, AuthMode.JWT)), READY);
        awaitAttempts(2);
    }

    @Test
    public void readyToEnrollTriesUntilEnrolled() throws Exception {
        // An attempt on another thread stays blocked until this block ends. awaitAttempts(1) then
        // expects the activation and the READY together to make only one attempt.
        synchronized (this) {
            send(start(host("device.pem", AuthMode.JWT)), READY);
        }
        awaitAttempts(1);
        Host host = host(null, AuthMode.JWT);
        Enroller enroller = start(host);
        send(enroller, READY);
        awaitAttempts(2);
        // A failed attempt leaves the host unenrolled, and each later READY is expected to try
        // again, so the counts go 2 and then 3.
        send(enroller, READY);
        awaitAttempts(3);
        assertFalse(host.isEnrolled());
    }

    @Test
    public void enrolledRefreshesMachineInJwtModeOnly() {
        Host host = host(null, AuthMode.JWT);
        Enroller enroller = start(host);
        send(enroller, "ENROLLED");
        send(enroller, "UNENROLLED");
        // These asserts run right after the sends, so the dispatch must finish inside handleEvent.
        // UNENROLLED is expected to add nothing.
        assertEquals(1, host.dispatched.size());
        assertEquals("refresh", host.dispatched.get(0).getCommand());
        assertEquals("Machine", host.dispatched.get(0).getCommandHandlerType());
        host = host(null, AuthMode.CLIENT_CREDENTIALS);
        // In CLIENT_CREDENTIALS mode, ENROLLED is expected to dispatch no refresh.
        send(start(host), "ENROLLED");
        assertTrue(host.dispatched.isEmpty());
    }
}
