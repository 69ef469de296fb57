/*
 * Stand-in for the maker's runtime utility com.ibm.misc.HexDumpEncoder,
 * which is outside this product: only the member that the debug tracers
 * call.  Each line of its dump is the offset, up to 16 bytes in hex, then
 * those bytes as printable characters.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    public String encodeBuffer(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < buf.length; off += 16) {
            int end = Math.min(off + 16, buf.length);
            sb.append(String.format("%04X: ", off));
            for (int i = off; i < off + 16; i++) {
                sb.append(i < end ? String.format("%02X ", buf[i] & 0xff) : "   ");
            }
            sb.append(' ');
            for (int i = off; i < end; i++) {
                int c = buf[i] & 0xff;
                sb.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
