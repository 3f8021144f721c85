package com.daldevel.testMaxAPI

// Class to hold file binary data
class FileDataPart(
    var fileName: String?,
    var data: ByteArray,
    var type: String
)
