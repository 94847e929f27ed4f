package com.cyrevo.sitezero;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** A test with a server in its own folder, stopped after each test. */
abstract class ServerTest {
    @TempDir
    File root;
    ServerHarness server;

    @AfterEach
    void stopServer() {
        // Null when start threw before the harness was assigned.
        if (server != null) {
            server.stop();
        }
    }
}
