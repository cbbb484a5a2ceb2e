package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Serialized snapshot of one service visit. Text fields default to "" and collections to empty, so
 * data written before a field existed still decodes. The nested records (site, unit, serviceNotes,
 * generexCapture, generexCheck, batteryTest) and the required strings (id, unitId, startedAt) and
 * engineers have no default, so input missing any of them fails to decode. The class has no copy
 * method, so changing a field means building a new Visit with every argument passed again. The
 * class also defines no equality, so two visits holding the same values are still unequal. Null
 * for officeSent, previousMarks, issuedLayout, generatedLayout, roomTemperatureC and aiReview
 * means no value was recorded, which is different from an empty string or a zero. Adding a field
 * without a default breaks decoding of existing data. Renaming a field without an alias has the
 * same effect.
 */
@Serializable
class Visit(
    val id: String,
    val unitId: String,
    val jobNumber: String = "",
    val contractNumber: String = "",
    val jobSummary: String = "",
    val startedAt: String,
    val finishedAt: String = "",
    val engineers: List<String>,
    val manager: String = "",
    val laborHours: List<LaborHours> = emptyList(),
    val site: Site,
    val unit: UpsUnit,
    val previousActionRequired: String = "",
    val serviceNotes: ServiceNotes,
    val customerRecommendations: String = "",
    val actionRequired: String = "",
    val estimatedRuntime: String = "",
    val runtimeSource: String = "",
    val headerFlags: Map<String, String> = emptyMap(),
    val parameters: Map<String, String> = emptyMap(),
    val parameterLabels: Map<String, String> = emptyMap(),
    val parameterSources: Map<String, String> = emptyMap(),
    val notTested: String = "",
    val legacyParameterTableXml: String = "",
    val parameterTablesXml: List<String> = emptyList(),
    val notesAuto: Boolean = true,
    val notesTyped: Set<String> = emptySet(),
    val notesWritten: Map<String, String> = emptyMap(),
    /** True when the visit is finished. False means work is in progress. */
    val completed: Boolean = false,
    val aiInstructions: String = "",
    val aiInstructionsSent: String = "",
    val aiInstructionsSentAt: String = "",
    val aiInstructionsResult: String = "",
    val aiChartSent: String = "",
    val sectionIssues: Map<String, String> = emptyMap(),
    val generexPulledAt: String = "",
    val generexCapture: GenerexCapture,
    val generexCheck: GenerexCheckRecord,
    val checklist: List<ChecklistEntry> = emptyList(),
    val stringTests: List<StringTest> = emptyList(),
    val removedStrings: List<RemovedString> = emptyList(),
    val batteryTest: BatteryTestRecord,
    val ibexImageFiles: List<String> = emptyList(),
    val dropboxSourcePath: String = "",
    val workOrderPath: String = "",
    val workOrderAt: String = "",
    val dropboxReportPath: String = "",
    val dropboxUploadedAt: String = "",
    val issuedAt: String = "",
    val revision: Int = 0,
    val revisionNote: String = "",
    /** Key, time and path of the hours email; [hoursSentKey] names the month it covers. */
    val hoursSentKey: String = "",
    val hoursSentAt: String = "",
    val hoursSentPath: String = "",
    /** Non-empty when the hours email can't be recreated as sent; explains what to
     *  attach instead. Empty means the original email stands. */
    val hoursProblem: String = "",
    val reportFolder: String = "",
    /** Every move/copy of a report. */
    val reportMoves: List<ReportMove> = emptyList(),
    /** What the office last received. */
    val officeSent: OfficeSent? = null,
    /** Marks carried over from the previous report. */
    val previousMarks: PreviousMarks? = null,
    val issuedLayout: LayoutStamp? = null,
    /** Layout from the last generate, compared against [issuedLayout]. */
    val generatedLayout: LayoutStamp? = null,
    val photos: List<Photo> = emptyList(),
    val deletedPhotoIds: List<String> = emptyList(),
    val findings: List<Finding> = emptyList(),
    val decibelLevel: String = "",
    val roomTemperatureC: Double? = null,
    val memo: String = "",
    /** Edits are captured as Word-style tracked revisions. */
    val trackChanges: Boolean = true,
    val outlookInReport: Boolean = false,
    val checklistAllNormal: Boolean = false,
    val signature: Signature = Signature(),
    /** Id of the visit this one was carried forward from, or empty if original. */
    val carriedOverFromVisitId: String = "",
    /** The occurrence date the carried template was made for. */
    val carriedOverFromDate: String = "",
    /** Parts-replacement suggestions; shown only, never auto-filled. */
    val suggestions: List<Suggestion> = emptyList(),
    /** Computed well-being %, keyed per category. */
    val stateOfHealth: Map<String, Double> = emptyMap(),
    /** Last AI Review run. */
    val aiReview: AiReview? = null,
    val pdus: List<PduSection> = emptyList(),
)
