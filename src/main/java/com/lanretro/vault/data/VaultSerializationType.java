/*
 * Lists five serialized value kinds, each with a one-byte code from 0x00 to 0x04 returned by
 * getCode.
 */
package com.lanretro.vault.data;

public enum VaultSerializationType {
        Memory((byte) 0x00),
        Bool((byte) 0x01),
        DWORD((byte) 0x02),
        String((byte) 0x03),
        ULONGLONG((byte) 0x04);

        private byte code;

        private VaultSerializationType(byte code) {
            this.code = code;
        }

        public static VaultSerializationType[] copyValues() {
            return new VaultSerializationType[]{ Memory, Bool, DWORD, String, ULONGLONG };
        }

        public byte getCode() {
            return this.code;
        }
}
