package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Serialized form of one service visit, via kotlinx.serialization. Property names are the serial
 * names, so renaming a property changes the encoded key, and data written under the old name no
 * longer decodes into it. No property has a default value, so with default decoder settings every
 * key must be present in the input, including the nullable ones such as officeSent and aiReview.
 * Adding a property without a default therefore makes older encoded visits fail to decode. Every
 * nested type used here must also be serializable. As a data class, equality compares every field,
 * so two visits differing only in a timestamp or a photo list are not equal. Updates should go
 * through copy so the other fields are kept.
 */
@Serializable
data class Visit(
    val id: String,
    val unitId: String,
    val jobNumber: String,
    val contractNumber: String,
    val jobSummary: String,
    val startedAt: String,
    val finishedAt: String,
    val engineers: List<String>,
    val manager: String,
    val laborHours: List<LaborHours>,
    val site: Site,
    val unit: UpsUnit,
    val previousActionRequired: String,
    val serviceNotes: ServiceNotes,
    val customerRecommendations: String,
    val actionRequired: String,
    val estimatedRuntime: String,
    // Where estimatedRuntime came from.
    val runtimeSource: String,
    val headerFlags: Map<String, String>,
    val parameters: Map<String, String>,
    val parameterLabels: Map<String, String>,
    val parameterSources: Map<String, String>,
    // Optional free note shown when parts of the checklist were not tested.
    val notTested: String,
    val legacyParameterTableXml: String,
    val parameterTablesXml: List<String>,
    val notesAuto: Boolean,
    val notesTyped: Set<String>,
    val notesWritten: Map<String, String>,
    val completed: Boolean,
    val aiInstructions: String,
    val aiInstructionsSent: String,
    val aiInstructionsSentAt: String,
    val aiInstructionsResult: String,
    val aiChartSent: String,
    val sectionIssues: Map<String, String>,
    val generexPulledAt: String,
    val generexCapture: GenerexCapture,
    val generexCheck: GenerexCheckRecord,
    val checklist: List<ChecklistEntry>,
    val stringTests: List<StringTest>,
    // Strings that were removed during this service visit.
    val removedStrings: List<RemovedString>,
    val batteryTest: BatteryTestRecord,
    // IBEX snapshot file names.
    val ibexImageFiles: List<String>,
    val dropboxSourcePath: String,
    // Dropbox path of the work order saved for this service, and when.
    val workOrderPath: String,
    val workOrderAt: String,
    // Dropbox path of the service report written for this visit, and when.
    val dropboxReportPath: String,
    val dropboxUploadedAt: String,
    val issuedAt: String,
    // Which attempt at this report this is.
    val revision: Int,
    // What brought this revision about, in the engineer's own words.
    val revisionNote: String,
    // The exact hours block last sent, and when.
    val hoursSentKey: String,
    val hoursSentAt: String,
    // Where that report was written.
    val hoursSentPath: String,
    val hoursProblem: String,
    val reportFolder: String,
    val reportMoves: List<ReportMove>,
    val officeSent: OfficeSent?,
    val previousMarks: PreviousMarks?,
    val issuedLayout: LayoutStamp?,
    val generatedLayout: LayoutStamp?,
    val photos: List<Photo>,
    val deletedPhotoIds: List<String>,
    val findings: List<Finding>,
    val decibelLevel: String,
    val roomTemperatureC: Double?,
    val memo: String,
    val trackChanges: Boolean,
    val outlookInReport: Boolean,
    val checklistAllNormal: Boolean,
    val signature: Signature,
    // The visit this one was carried over from, and its date.
    val carriedOverFromVisitId: String,
    val carriedOverFromDate: String,
    val suggestions: List<Suggestion>,
    val stateOfHealth: Map<String, Double>,
    val aiReview: AiReview?,
    // One section per PDU this site has, in order.
    val pdus: List<PduSection>,
)
