/*
 * Empty FileProvider subclass; all content-URI behaviour comes from the androidx base class.
 */
package ru.rallanor.matrixsweep

import androidx.core.content.FileProvider

class ExportFileProvider : FileProvider()
