/*
 * Chains byte-array transforms. Each step runs its own transform on its data field, stores the
 * result in the next step's data and runs that step, so the caller gets the output of the last
 * step in the chain. Data must be set on the first step before runChain is called.
 */
package unnamed;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class CipherStep {
    public CipherStep next;
    public byte[] data = null;

    public CipherStep(CipherStep next) {
        this.next = next;
    }

    public CipherStep() {
    }

    public void onOutput(byte[] output) {
    }

    public abstract byte[] transform(byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    public final byte[] runChain() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] transform = transform(data);
        CipherStep next = this.next;
        if (next != null) {
            // This overwrites the next step's data, so any value set on a later step beforehand is
            // replaced by this step's output.
            next.data = transform;
            transform = next.runChain();
        }
        return transform;
    }
}
