package com.rentania.upspm.core.visit

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class Visit(
  val id: String,
  val unitId: String,
  /** Customer job number. */
  val jobNumber: String = "",
  /** Contract number. */
  val contractNumber: String = "",
  /** Report "Job Summary" text. Defaults to "Preventative Maintenance". */
  val jobSummary: String = "Preventative Maintenance",
  /** Service visit start. Blank = not recorded. */
  val startedAt: String = "",
  /** Service visit finish. Blank = not recorded. */
  val finishedAt: String = "",
  /** Engineers on this visit. */
  val engineers: List<String> = emptyList(),
  /** Manager / contact person on site for this visit. */
  val manager: String = "",
  /** Labor hours recorded for this visit. */
  val laborHours: List<LaborHours> = emptyList(),
  /** Site / location details for this visit. */
  val site: Site = Site(),
  /** The UPS unit this visit is for. */
  val unit: UpsUnit,
  /** Action required carried over from the previous visit. */
  val previousActionRequired: String = "",
  /** Notes page contents. */
  val serviceNotes: ServiceNotes = ServiceNotes(),
  val customerRecommendations: String = "No Recommendations",
  val actionRequired: String = "No Action Required",
  /** Estimated runtime text for the report. */
  val estimatedRuntime: String = "",
  /** Which source set [estimatedRuntime]. */
  val runtimeSource: String = "",
  /** Header flags as label→value pairs. */
  val headerFlags: Map<String, String> = emptyMap(),
  /** Parameter grid keyed by letter: "A"→"100","B"→"220.5",… */
  val parameters: Map<String, String> = emptyMap(),
  /** Parameter labels, keyed by parameter code. */
  val parameterLabels: Map<String, String> = emptyMap(),
  /** Source of each parameter value, keyed by parameter code. */
  val parameterSources: Map<String, String> = emptyMap(),
  /** Not-tested list, e.g. "(C,D)" or a word. */
  val notTested: String = "",
  /** Legacy parameter table, stored as XML. */
  val legacyParameterTableXml: String = "",
  /** Raw parameter tables, one XML string per table. */
  val parameterTablesXml: List<String> = emptyList(),
  /** Notes were filled automatically. */
  val notesAuto: Boolean = false,
  /** Notes fields the engineer typed. */
  val notesTyped: Set<String> = emptySet(),
  /** Notes text written automatically, per field. */
  val notesWritten: Map<String, String> = emptyMap(),
  /** The engineer has read the notes through since they last changed. */
  val notesReviewed: Boolean = false,
  /** Every notes section was written on the last drafting pass. */
  val sectionsWritten: Boolean = false,
  /** Visit marked as completed. */
  val completed: Boolean = false,
  val aiInstructions: String = "",
  /** The instructions as last sent. "" = never sent. */
  val aiInstructionsSent: String = "",
  /** Timestamp of the last instructions send. "" = never sent. */
  val aiInstructionsSentAt: String = "",
  /** Result of the last instructions send. "" = none. */
  val aiInstructionsResult: String = "",
  /** Last chart send. "" = never sent. */
  val aiChartSent: String = "",
  /** Issue status per section, keyed by section. */
  val sectionIssues: Map<String, String> = emptyMap(),
  val generexPulledAt: String = "",
  val generexCapture: GenerexCapture = GenerexCapture(),
  val generexCheck: GenerexCheckRecord = GenerexCheckRecord(),
  val checklist: List<ChecklistEntry> = emptyList(),
  val stringTests: List<StringTest> = emptyList(),
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val removedStrings: List<RemovedString> = emptyList(),
  val batteryTest: BatteryTestRecord = BatteryTestRecord(),
  val ibexImageFiles: List<String> = emptyList(),
  val dropboxSourcePath: String = "",
  val workOrderPath: String = "",
  val workOrderAt: String = "",
  val dropboxReportPath: String = "",
  val dropboxUploadedAt: String = "",
  val issuedAt: String = "",
  val revision: Int = 0,
  val revisionNote: String = "",
  val hoursSentKey: String = "",
  val hoursSentAt: String = "",
  val hoursSentPath: String = "",
  val hoursProblem: String = "",
  val reportFolder: String = "",
  val reportMoves: List<ReportMove> = emptyList(),
  val officeSent: OfficeSent? = null,
  val previousMarks: PreviousMarks? = null,
  val issuedLayout: LayoutStamp? = null,
  val generatedLayout: LayoutStamp? = null,
  /** Photos taken on this visit. */
  val photos: List<Photo> = emptyList(),
  /** IDs of photos that were deleted. */
  val deletedPhotoIds: List<String> = emptyList(),
  /** Findings recorded on this visit. */
  val findings: List<Finding> = emptyList(),
  /** Ambient decibel reading, e.g. "35". */
  val decibelLevel: String = "",
  /** Room temperature in °C. null = never captured. */
  val roomTemperatureC: Double? = null,
  /** Free memo text for the visit. */
  val memo: String = "",
  /** Report toggle: show tracked changes. */
  val trackChanges: Boolean = false,
  /** Report toggle: Outlook in report. */
  val outlookInReport: Boolean = false,
  /** Report toggle: render every checklist line as normal. */
  val checklistAllNormal: Boolean = false,
  /** Signature details for the report. */
  val signature: Signature = Signature(),
  /** ID of the visit this one was carried over from. */
  val carriedOverFromVisitId: String = "",
  /** Date of the visit this one was carried over from. */
  val carriedOverFromDate: String = "",
  /** Improvement suggestions for this visit. */
  val suggestions: List<Suggestion> = emptyList(),
  /** State of health values, keyed by vital id. */
  val stateOfHealth: Map<String, Double> = emptyMap(),
  /** AI review record. null = nothing sent yet. */
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val aiReview: AiReview? = null,
  /** One section per PDU on this visit. */
  val pdus: List<PduSection> = emptyList(),
) {
  /** True when this visit's unit is a PDU. */
  val isPdu: Boolean get() = unit.isPdu

}
