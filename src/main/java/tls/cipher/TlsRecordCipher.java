/*
 * Implements BouncyCastle's TlsCipher for records that carry plaintext followed by an HMAC tag,
 * with the payload copied unencrypted. The constructor derives the client and server MAC keys from
 * one key block and assigns write and read TlsAeadCipher instances by role. encodePlaintext
 * appends the write tag; decodeCiphertext recomputes the read tag over the leading bytes and
 * compares it in constant time. TLS 1.3 and rekeying are refused with a fatal alert.
 */
package tls.cipher;

import java.io.IOException;

import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.ProtocolVersion;

import org.bouncycastle.tls.crypto.TlsCipher;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.TlsDecodeResult;
import org.bouncycastle.tls.crypto.TlsEncodeResult;
import org.bouncycastle.tls.crypto.TlsHMAC;
import org.bouncycastle.tls.crypto.impl.TlsImplUtils;

public class TlsRecordCipher implements TlsCipher {

    public final TlsCryptoParameters context;
    public final TlsAeadCipher writeCipher;
    public final TlsAeadCipher readCipher;

    public TlsRecordCipher(TlsCryptoParameters context, TlsHMAC clientMac, TlsHMAC serverMac) throws IOException {

        // TLS 1.3 contexts are refused with alert 80.
        if (TlsImplUtils.isTLSv13(context)) {
            throw new TlsFatalAlert((short) 80);
        }

        this.context = context;

        TlsHMAC serverPrototype;
        TlsHMAC clientPrototype;
        {
            // The key block is split client first, then server. For example, with clientMac.getMacLength() of
            // 20 and serverMac.getMacLength() of 20, the block is 40 bytes and the server part starts at
            // offset 20.
            int key_block_size = clientMac.getMacLength() + serverMac.getMacLength();
            byte[] key_block = TlsImplUtils.calculateKeyBlock(context, key_block_size);
            int offset = 0;
            clientMac.setKey(key_block, offset, clientMac.getMacLength());
            offset += clientMac.getMacLength();
            serverMac.setKey(key_block, offset, serverMac.getMacLength());
            offset += serverMac.getMacLength();
            // The offset must end exactly at the key block size.
            if (offset != key_block_size) { throw new TlsFatalAlert((short) 80); }

            clientPrototype = clientMac;
            serverPrototype = serverMac;
        }

        // Each side writes with its own MAC and reads with the peer's, so one side's read key
        // matches the other side's write key.
        if (context.isServer()) {
            writeCipher = new TlsAeadCipher(this.context, serverPrototype);
            readCipher  = new TlsAeadCipher(this.context, clientPrototype);
        } else {
            writeCipher = new TlsAeadCipher(this.context, clientPrototype);
            readCipher  = new TlsAeadCipher(this.context, serverPrototype);
        }
    }

    @Override
    public boolean usesOpaqueRecordType() {
        return false;
    }

    @Override
    public void rekeyDecoder() throws IOException {
        throw new TlsFatalAlert((short) 80);
    }

    @Override
    public int getPlaintextLimit(int ciphertextLength) {
        // With a 20-byte tag, a 100-byte ciphertext allows 80 bytes of plaintext.
        return ciphertextLength - writeCipher.getTagLength();
    }

    @Override
    public int getCiphertextDecodeLimit(int plaintextLength) {
        return plaintextLength + writeCipher.getTagLength();
    }

    @Override
    public int getCiphertextEncodeLimit(int plaintextLength, int mandatoryPadding) {
        return plaintextLength + writeCipher.getTagLength();
    }

    @Override
    public void rekeyEncoder() throws IOException {
        throw new TlsFatalAlert((short) 80);
    }

    @Override
    public TlsEncodeResult encodePlaintext(long seqNo, short type, ProtocolVersion version, int mandatoryPadding, byte[] plaintext, int plaintextOffset, int plaintextLen) throws IOException {
        // The tag covers only the plaintext; the leading mandatoryPadding bytes stay zero from
        // array creation and are not tagged.
        byte[] tag = writeCipher.encrypt(seqNo, type, plaintext, plaintextOffset, plaintextLen);
        int offset = mandatoryPadding;
        // Layout: padding, then plaintext, then tag; for example, 0 + 100 + 20 gives 120 bytes.
        byte[] record = new byte[plaintextLen + tag.length + mandatoryPadding];
        System.arraycopy(plaintext, plaintextOffset, record, offset, plaintextLen);
        offset += plaintextLen;
        System.arraycopy(tag, 0, record, offset, tag.length);
        return new TlsEncodeResult(record, 0, record.length, type);
    }

    @Override
    public TlsDecodeResult decodeCiphertext(
            long seqNo, short type, ProtocolVersion version,
            byte[] ciphertext,
            int ciphertextOffset, int ciphertextLength
    ) throws IOException {

        int tagLength = readCipher.getTagLength();
        // Records shorter than the tag raise alert 50.
        if (ciphertextLength < tagLength) {
            throw new TlsFatalAlert((short) 50);
        }

        int plaintextLength = ciphertextLength - tagLength;
        // Recompute the tag over the leading part with the read key. TlsUtils.constantTimeAreEqual then checks it against
        // the trailing tagLength bytes, and a false result raises alert 20.
        byte[] block = readCipher.encrypt(
                seqNo, type, ciphertext, ciphertextOffset, plaintextLength
        );
        boolean tagMatches = TlsUtils.constantTimeAreEqual(tagLength, block, 0, ciphertext, ciphertextOffset + plaintextLength);
        if (!tagMatches) {
            throw new TlsFatalAlert((short) 20);
        }

        // Returns a view over the caller's buffer that leaves out the trailing tag.
        return new TlsDecodeResult(ciphertext, ciphertextOffset, plaintextLength, type);
    }
}
