package com.galdania.scroll.data.model

/** The choices of the AI plan and AI recommend forms' picker rows (asset home_picker_options.json). */
data class HomePickerOptions(
    val province: List<String> = emptyList(),
    val subjectType: List<String> = emptyList(),
    val intentionCity: List<String> = emptyList(),
    val majorPreference: List<String> = emptyList(),
    val schoolType: List<String> = emptyList(),
    val interestDirection: List<String> = emptyList(),
    val jobPreference: List<String> = emptyList(),
    val excludeDirection: List<String> = emptyList()
)
