package com.rentania.upspm.core.visit

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Visit(
    val id: String,
    val unitId: String,
    /** The job number, or "" until one is picked. */
    val jobNumber: String = "",
    /** The warranty / contract / service-agreement number. */
    val contractNumber: String = "",
    /** The work-order "Job Summary" line. */
    val jobSummary: String = "Preventative Maintenance",
    val startedAt: String = "",
    val finishedAt: String = "",
    /** The engineers on this visit. */
    val engineers: List<String> = emptyList(),
    /** The visit-report "Manager" entry; "" when not set. */
    val manager: String = "",
    /** The labor-hours rows. */
    val laborHours: List<LaborHours> = emptyList(),
    val site: Site = Site(),
    val unit: UpsUnit,
    /** The free-text "Previous Action Required" box; "" when not needed. */
    val previousActionRequired: String = "",
    val serviceNotes: ServiceNotes = ServiceNotes(),
    /** The report's free-text Customer Recommendations. */
    val customerRecommendations: String = "No Recommendations",
    /** The report's "Action Required" callout. */
    val actionRequired: String = "No Action Required",
    /** Result of the estimated-runtime pass — a short free-text answer; "" when
     *  not yet run. */
    val estimatedRuntime: String = "",
    /** Which reading the runtime came from. */
    val runtimeSource: String = "",
    val headerFlags: Map<String, String> = emptyMap(),
    val parameters: Map<String, String> = emptyMap(),
    /** Field → the label shown for it. */
    val parameterLabels: Map<String, String> = emptyMap(),
    /** Parameter → where its value came from. */
    val parameterSources: Map<String, String> = emptyMap(),
    /** The visit-report "Not Tested" box — what the visit left untested. */
    val notTested: String = "",
    val legacyParameterTableXml: String = "",
    val parameterTablesXml: List<String> = emptyList(),
    /** Whether report Notes Auto was ticked. */
    val notesAuto: Boolean = false,
    val notesTyped: Set<String> = emptySet(),
    /** The notes the operator actually wrote — unit -> text as typed this visit. */
    val notesWritten: Map<String, String> = emptyMap(),
    val completed: Boolean = false,
    val aiInstructions: String = "",
    val aiInstructionsSent: String = "",
    val aiInstructionsSentAt: String = "",
    val aiInstructionsResult: String = "",
    val aiChartSent: String = "",
    /** key => AI reason flagged for that section. */
    val sectionIssues: Map<String, String> = emptyMap(),
    /** When this visit's data was last pulled from Generex; "" = never. */
    val generexPulledAt: String = "",
    val generexCapture: GenerexCapture = GenerexCapture(),
    val generexCheck: GenerexCheckRecord = GenerexCheckRecord(),
    val checklist: List<ChecklistEntry> = emptyList(),
    val stringTests: List<StringTest> = emptyList(),
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val removedStrings: List<RemovedString> = emptyList(),
    val batteryTest: BatteryTestRecord = BatteryTestRecord(),
    /** The IBEX image files for this visit. */
    val ibexImageFiles: List<String> = emptyList(),
    /** The Dropbox path of the report source picked for this visit; "" = none
     *  picked yet. */
    val dropboxSourcePath: String = "",
    /** The work-order file picked for this visit. */
    val workOrderPath: String = "",
    val workOrderAt: String = "",
    /** Dropbox path of the filed report for this visit. */
    val dropboxReportPath: String = "",
    /** When the report was last uploaded to Dropbox. */
    val dropboxUploadedAt: String = "",
    /** When the report was issued; "" = not yet. */
    val issuedAt: String = "",
    /** The report revision number; 0 = not yet issued. */
    val revision: Int = 0,
    /** This revision's reason. */
    val revisionNote: String = "",
    /** The entry sent to the hours log: its key, when, and to which file. */
    val hoursSentKey: String = "",
    val hoursSentAt: String = "",
    val hoursSentPath: String = "",
    /** Why the hours couldn't be written automatically. */
    val hoursProblem: String = "",
    /** This visit's installation-folder name; "" = not set yet. */
    val reportFolder: String = "",
    /** Reports moved between installation folders, in order. Empty = none
     *  moved. */
    val reportMoves: List<ReportMove> = emptyList(),
    /** What was sent to the office; null = not sent yet. */
    val officeSent: OfficeSent? = null,
    /** The captured previous marks; null = none. */
    val previousMarks: PreviousMarks? = null,
    /** The layout stamp of the last issued revision; null until issued. */
    val issuedLayout: LayoutStamp? = null,
    /** The layout stamp Generate last wrote; null = never generated. */
    val generatedLayout: LayoutStamp? = null,
    val photos: List<Photo> = emptyList(),
    /** Ids of photos that were deleted. */
    val deletedPhotoIds: List<String> = emptyList(),
    val findings: List<Finding> = emptyList(),
    /** The decibel level read ("" until read). */
    val decibelLevel: String = "",
    /** Room temperature (°C); null until read. */
    val roomTemperatureC: Double? = null,
    /** The operator's memo; "" until something is added. */
    val memo: String = "",
    val trackChanges: Boolean = false,
    val outlookInReport: Boolean = false,
    /** Whether the checklist was answered as all normal. */
    val checklistAllNormal: Boolean = false,
    /** The engineer's drawn signature. */
    val signature: Signature = Signature(),
    /** The visit this one was carried over from, and its date; "" when not a
     *  copy. */
    val carriedOverFromVisitId: String = "",
    val carriedOverFromDate: String = "",
    val suggestions: List<Suggestion> = emptyList(),
    /** Per-battery state of health. */
    val stateOfHealth: Map<String, Double> = emptyMap(),
    /** The stored AI pass. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val aiReview: AiReview? = null,
    /** The visit's PDU sections; empty when none was recorded this visit. */
    val pdus: List<PduSection> = emptyList(),
)
