package com.alsalio.teknisi.data

/** Sesi identik masih valid, tetapi server menyatakan aksi tidak lagi diizinkan. */
class MobilePermissionDeniedException(message: String) :
    MobileApiException(message, 403, message)
