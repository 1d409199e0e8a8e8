/*
 * Replaces the metadata file's contents with the JSON text, and needs that text to be non-null.
 */
package com.cyridor.app.service

import java.io.File

private fun writeMetadataFile(metaFile: File, jsonStr: String?) = metaFile.writeText(jsonStr!!)
