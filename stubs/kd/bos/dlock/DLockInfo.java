// Stand-in for the platform: one entry of the in-JVM lock table (which lock holds the key).
package kd.bos.dlock;

public class DLockInfo {

    final DLock owner;

    DLockInfo(DLock owner) {
        this.owner = owner;
    }
}
