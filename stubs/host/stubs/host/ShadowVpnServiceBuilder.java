// Stand-in for the device's VPN interface (the tun device) under Robolectric: the builder's
// address strings are parsed by the JDK (the host's InetAddress has no parseNumericAddress), apps
// are checked against the installed packages, and establish hands back a real pipe (a FIFO opened
// for reading and writing) whose detachFd hands the raw descriptor over as the Android runtime
// does, so the native core can take the pipe over.
package stubs.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    /** The device's package check, against the packages Robolectric's package manager holds. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File dir = Files.createTempDirectory("tun").toFile(), fifo = new File(dir, "tun0");
        dir.deleteOnExit();
        fifo.deleteOnExit();
        try {
            new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        FileDescriptor fd = new RandomAccessFile(fifo, "rw").getFD();
        return new ParcelFileDescriptor(fd) {
            /** Hands the descriptor over: the JDK and this wrapper let go of it without closing it. */
            @Override
            public int detachFd() {
                int raw = ReflectionHelpers.getField(fd, "fd");
                ReflectionHelpers.callInstanceMethod(fd, "unregisterCleanup");
                ReflectionHelpers.setField(fd, "fd", -1);
                ReflectionHelpers.setField(this, "mClosed", true);
                ((CloseGuard) ReflectionHelpers.getField(this, "mGuard")).close();
                return raw;
            }
        };
    }
}
