/*
 * Checks Ed25519 signatures against raw 32-byte keys. verify decodes the key and the signature's
 * first half as points, hashes R, key and message with SHA-512 modulo L, then compares s·BASE with
 * R + h·A using mul, add and same. Points stay in extended projective coordinates, so equality
 * cross-multiplies by z.
 */
package ru.welteria.vpn.themes

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Ed25519 signature verification. SHA-512 comes from java.security, the group
 * math is done by hand with BigInteger.
 *
 * Malformed keys or signatures make verify return false.
 */
object Ed25519 {

    private val P = BigInteger.ONE.shiftLeft(255) - BigInteger.valueOf(19)
    /**
     * Order of the base point's subgroup; verify rejects any s at or above it.
     */
    private val L = BigInteger.ONE.shiftLeft(252) +
            BigInteger("27742317777372353535851937790883648493")
    /**
     * Curve constant d = -121665/121666 mod P; D2 is 2d as used by add.
     */
    private val D = BigInteger.valueOf(-121665).mod(P) *
            BigInteger.valueOf(121666).modInverse(P) % P
    private val D2 = D.shiftLeft(1) % P
    /**
     * A square root of -1 mod P, used by recoverX.
     */
    private val SQRT_M1 = BigInteger.valueOf(2).modPow((P - BigInteger.ONE).shiftRight(2), P)

    private class Pt(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    private val ZERO_PT = Pt(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)
    private val TWO = BigInteger.valueOf(2)

    /**
     * Unified a = -1 twisted Edwards addition in extended coordinates, also used for doubling;
     * results lie in [0, P).
     */
    private fun add(a: Pt, b: Pt): Pt {
        val aa = (a.y - a.x) * (b.y - b.x) % P
        val bb = (a.y + a.x) * (b.y + b.x) % P
        val c = a.t * D2 % P * b.t % P
        val dd = a.z * TWO % P * b.z % P
        val e = bb - aa; val f = dd - c; val g = dd + c; val h = bb + aa
        return Pt((e * f).mod(P), (g * h).mod(P), (f * g).mod(P), (e * h).mod(P))
    }

    /**
     * Double-and-add from the low bit: scalar 5 (binary 101) adds point then 4·point; zero returns
     * ZERO_PT.
     */
    private fun mul(scalar: BigInteger, point: Pt): Pt {
        var q = ZERO_PT
        var addend = point
        var k = scalar
        while (k.signum() > 0) {
            if (k.testBit(0)) q = add(q, addend)
            addend = add(addend, addend)
            k = k.shiftRight(1)
        }
        return q
    }

    /** Recover the (even/odd per [sign]) x for the given y, or null when y is off-curve. */
    private fun recoverX(y: BigInteger, sign: Int): BigInteger? {
        if (y >= P) return null
        val x2 = (y * y - BigInteger.ONE) * (D * y * y + BigInteger.ONE).modInverse(P) % P
        // x = 0 has no odd form, so a set sign bit is rejected.
        if (x2.signum() == 0) return if (sign == 1) null else BigInteger.ZERO
        // If this candidate's square misses x2, SQRT_M1 corrects it; a second miss means y is
        // off-curve.
        var x = x2.mod(P).modPow((P + BigInteger.valueOf(3)).shiftRight(3), P)
        if ((x * x - x2).mod(P).signum() != 0) x = x * SQRT_M1 % P
        if ((x * x - x2).mod(P).signum() != 0) return null
        // Pick the root whose low bit equals the sign bit.
        if (x.testBit(0) != (sign == 1)) x = P - x
        return x
    }

    /// Ed25519 integers are little-endian — BigInteger takes big-endian.
    private fun leInt(bytes: ByteArray): BigInteger =
        BigInteger(1, bytes.reversedArray())

    private fun decode(bytes: ByteArray): Pt? {
        if (bytes.size != 32) return null
        val raw = bytes.copyOf()
        val signByte = raw[31].toInt() and 0xFF
        // Top bit of the last byte carries the x sign; the remaining 255 bits are y.
        raw[31] = (signByte and 0x7F).toByte()
        val y = leInt(raw)
        val x = recoverX(y, (signByte ushr 7) and 1) ?: return null
        return Pt(x, y, BigInteger.ONE, x * y % P)
    }

    /** Projective equality: x1/z1 == x2/z2 and y1/z1 == y2/z2. */
    private fun same(a: Pt, b: Pt): Boolean =
        (a.x * b.z - b.x * a.z).mod(P).signum() == 0 &&
            (a.y * b.z - b.y * a.z).mod(P).signum() == 0

    /**
     * Longer input keeps its last 32 bytes, e.g. bytes 12..43 of 44; shorter input makes
     * copyOfRange throw.
     */
    fun publicKey(raw: ByteArray): ByteArray =
        if (raw.size == 32) raw else raw.copyOfRange(raw.size - 32, raw.size)

    /** Verify a raw 64-byte signature for [message] under a raw 32-byte [publicKey]. */
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != 32 || signature.size != 64) return false
        val a = decode(publicKey) ?: return false
        val rBytes = signature.copyOfRange(0, 32)
        val r = decode(rBytes) ?: return false
        val s = leInt(signature.copyOfRange(32, 64))
        if (s >= L) return false
        val sha = MessageDigest.getInstance("SHA-512")
        sha.update(rBytes)
        sha.update(publicKey)
        sha.update(message)
        val h = leInt(sha.digest()).mod(L)
        val sb = mul(s, BASE)
        val check = add(r, mul(h, a))
        return same(sb, check)
    }

    /**
     * Initialisers run top to bottom, so this must stay after P, D and SQRT_M1, which recoverX
     * reads.
     */
    private val BASE: Pt = run {
        val by = BigInteger.valueOf(4) * BigInteger.valueOf(5).modInverse(P) % P
        val bx = recoverX(by, 0)
            ?: throw IllegalStateException("ed25519 base")
        Pt(bx, by, BigInteger.ONE, bx * by % P)
    }

}
