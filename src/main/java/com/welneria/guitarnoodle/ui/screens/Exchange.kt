package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.health.AppError

/** One coach exchange: the question with its answer or error. */
private data class Exchange(val question: String, val answer: String?, val error: AppError?)
