package com.rentania.upspm.core.generex

import org.apache.commons.codec.digest.Crypt

/**
 * crypt(3) as the router's login needs it: [alg] 1 is MD5-crypt (`$1$`), 5 SHA-256-crypt
 * (`$5$`) and 6 SHA-512-crypt (`$6$`). The answer is the whole "$alg$salt$hash" string.
 */
object UnixCrypt {
    fun crypt(password: String, alg: Int, salt: String): String {
        require(alg == 1 || alg == 5 || alg == 6) { "unknown crypt algorithm $alg" }
        return Crypt.crypt(password, "\$$alg\$$salt")
    }
}
