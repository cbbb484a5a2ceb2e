package com.rentania.upspm.core.visit

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * ผลเทสต่อ 1 หมายเลข (string) จาก Tester
 *
 * [carriedFromVisitId]/[carriedFromJob]/[carriedFromDate] = ยอด "ยกมา" จาก visit เก่า
 * — id ว่าง = ไม่ได้ยกมา
 */
@Serializable
data class StringTest(
    val label: String,       // หมายเลข/Run No.
    val testerBank: Int,     // Bank
    val testedAt: String = "", // เวลาเทส
    val referenceImpedanceMilliOhm: Double,
    val jars: List<JarResult>,
    /** ประวัติการเปลี่ยน jar (ดู [replacementOf]) */
    val replacements: List<JarReplacement> = emptyList(),
    /** เลย์เอาต์สำหรับพิมพ์ (จำนวนคอลัมน์ / วางแบบงู) */
    val layoutColumns: Int = 0,
    val layoutSnake: Boolean = false,
    /** ยอดยกมาจาก visit ไหน + เลขงาน + วันที่ + ลาย [print] ตอนยกมา */
    val carriedFromVisitId: String = "",
    val carriedFromJob: String = "",
    val carriedFromDate: String = "",
    val carriedPrint: String = "",
    /** ชื่อหมายเลขเดิม — ว่าง = ใช้ [label] (ดู [historyLabel]); เขียนลง JSON เฉพาะเมื่อไม่ว่าง */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val previousLabel: String = "",
    /** ส่วนย่อยของหมายเลขนี้ — ว่าง = ส่วนเดียว; เขียนลง JSON เฉพาะเมื่อไม่ว่าง */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val parts: List<StringPart> = emptyList(),
) {
    /** ชื่อสำหรับจับคู่ประวัติ: [previousLabel] ถ้ามี ไม่งั้น [label] */
    val historyLabel: String
        get() = previousLabel.ifBlank { label }

    /** ลาย "testerBank|เวลา|jar:Z:V;.." เทียบยอดยกมา (เก็บตอนยก — ดู [carriedPrint]) */
    fun print(): String =
        "$testerBank|$testedAt|" + jars.joinToString(";") { "${it.jar}:${it.impedanceMilliOhm}:${it.voltage}" }

    /** ยอดนี้ยกมาจาก visit เก่าและลายยังตรงของเดิม (ไม่มีการแก้) */
    val carriedUnchanged: Boolean get() = carriedFromVisitId.isNotBlank() && carriedPrint == print()

    /** ทำสำเนาเป็นยอดยกมา (เก็บลาย print() ณ ตอนยก) */
    fun carriedFrom(v: Visit): StringTest = carriedFrom(v.id, v.jobNumber, v.startedAt)
    /**
     * The job number is trimmed before it is stored, but the visit id and date are kept exactly as
     * given. carriedPrint is taken from this copy's print(), so carriedUnchanged stays true until
     * a jar, the tester bank or testedAt changes.
     */
    fun carriedFrom(id: String, job: String, date: String): StringTest =
        copy(carriedFromVisitId = id, carriedFromJob = job.trim(), carriedFromDate = date, carriedPrint = print())

    /** ล้างมาร์กยอดยกมา */
    fun unmarked(): StringTest =
        if (carriedFromVisitId.isEmpty() && carriedFromJob.isEmpty() && carriedFromDate.isEmpty() && carriedPrint.isEmpty()) this
        else copy(carriedFromVisitId = "", carriedFromJob = "", carriedFromDate = "", carriedPrint = "")

    /** การเปลี่ยนล่าสุดของ jar (null = ไม่เคย) */
    fun replacementOf(jar: Int): JarReplacement? = replacements.filter { it.jar == jar }.maxByOrNull { it.at }

    /**
     * A later replacement of a jar is picked by the largest "at" value. If two entries for the
     * same jar tie, maxByOrNull keeps the first one in the list.
     */
    companion object {
        /**
         * same() compares the lists in order with carry marks removed. Lists that differ only in
         * carriedFromVisitId, carriedFromJob, carriedFromDate or carriedPrint count as equal, but
         * a reordered list does not.
         */
        const val NO_HISTORY = "-"

        /** เทียบสองรายการทีละตัว โดยไม่สนมาร์กยอดยกมา */
        fun same(a: List<StringTest>, b: List<StringTest>): Boolean =
            a.size == b.size && a.zip(b).all { (x, y) -> x.unmarked() == y.unmarked() }
    }
}
