package tls.cipher;

import java.io.IOException;

import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.h3_2;
import org.bouncycastle.tls.v0_2;

import ph.g_2;
import ph.i_2;
import ph.m_2;
import ph.p_2;
import ph.r_2;
import tls.cipher.h_2;

/**
 * Pairs a write cipher and a read cipher built from one key block. Each outgoing record is the
 * plaintext followed by a tag; nothing here transforms the plaintext bytes.
 */
public class TlsRecordCipher implements g_2 {

    public final i_2 context;
    public final TlsAeadCipher writeCipher;
    public final TlsAeadCipher readCipher;

    public TlsRecordCipher(i_2 context, r_2 clientKey, r_2 serverKey) throws IOException {

        if (h_2.i(context)) {
            throw new TlsFatalAlert((short) 80);
        }

        this.context = context;

        r_2 cipherPrototype;
        r_2 cipherPrototype2;
        {
            // The key block is split client first, then server. For example, with clientKey.d() of
            // 20 and serverKey.d() of 20, the block is 40 bytes and the server part starts at
            // offset 20.
            int key_block_size = clientKey.d() + serverKey.d();
            byte[] key_block = h_2.b(context, key_block_size);
            int offset = 0;
            clientKey.a(key_block, offset, clientKey.d());
            offset += clientKey.d();
            serverKey.a(key_block, offset, serverKey.d());
            offset += serverKey.d();
            if (offset != key_block_size) { throw new TlsFatalAlert((short) 80); }

            cipherPrototype2 = clientKey;
            cipherPrototype = serverKey;
        }

        // The prototypes swap by side, so one peer's write cipher uses the same key as the other
        // peer's read cipher.
        if (context.f()) {
            writeCipher = new TlsAeadCipher(this.context, cipherPrototype);
            readCipher  = new TlsAeadCipher(this.context, cipherPrototype2);
        } else {
            writeCipher = new TlsAeadCipher(this.context, cipherPrototype2);
            readCipher  = new TlsAeadCipher(this.context, cipherPrototype);
        }
    }

    @Override
    public boolean f() {
        return false;
    }

    @Override
    public void g() throws IOException {
        throw new TlsFatalAlert((short) 80);
    }

    @Override
    public int b(int ciphertextLength) {
        // This goes negative when ciphertextLength is below the tag length.
        return ciphertextLength - writeCipher.getTagLength();
    }

    @Override
    public int e(int plaintextLength) {
        return plaintextLength + writeCipher.getTagLength();
    }

    @Override
    public int c(int plaintextLength, int mandatoryPadding) {
        return plaintextLength + writeCipher.getTagLength();
    }

    @Override
    public void h() throws IOException {
        throw new TlsFatalAlert((short) 80);
    }

    @Override
    public p_2 d(long seqNo, short type, v0_2 version, int mandatoryPadding, byte[] plaintext, int plaintextOffset, int plaintextLen) throws IOException {
        byte[] encrypt = writeCipher.encrypt(seqNo, type, plaintext, plaintextOffset, plaintextLen);
        int offset = mandatoryPadding;
        // Record layout: mandatoryPadding leading bytes, then the plaintext, then the tag. For
        // example, padding 0, plaintext 100 and tag 10 give 110 bytes.
        byte[] record = new byte[plaintextLen + encrypt.length + mandatoryPadding];
        System.arraycopy(plaintext, plaintextOffset, record, offset, plaintextLen);
        offset += plaintextLen;
        System.arraycopy(encrypt, 0, record, offset, encrypt.length);
        return new p_2(record, 0, record.length, type);
    }

    @Override
    public m_2 a(
            long seqNo, short type, v0_2 version,
            byte[] ciphertext,
            int ciphertextOffset, int ciphertextLength
    ) throws IOException {

        int tagLength = readCipher.getTagLength();
        // Reject a record shorter than the tag before subtracting, so plaintextLength can never be
        // negative.
        if (ciphertextLength < tagLength) {
            throw new TlsFatalAlert((short) 50);
        }

        int plaintextLength = ciphertextLength - tagLength;
        // Recompute the tag over the leading part with the read key. h3_2.G then checks it against
        // the trailing tagLength bytes, and a false result raises alert 20.
        byte[] block = readCipher.encrypt(
                seqNo, type, ciphertext, ciphertextOffset, plaintextLength
        );
        boolean rfc = h3_2.G(tagLength, block, 0, ciphertext, ciphertextOffset + plaintextLength);
        if (!rfc) {
            throw new TlsFatalAlert((short) 20);
        }

        // Returns a view into the caller's array and offset rather than a new buffer.
        return new m_2(ciphertext, ciphertextOffset, plaintextLength, type);
    }
}
