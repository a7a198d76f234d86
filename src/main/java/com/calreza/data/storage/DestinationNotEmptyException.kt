package com.calreza.data.storage

/** Thrown when the chosen destination folder is not empty. */
class DestinationNotEmptyException : Exception(
    "The selected folder is not empty. Please choose an empty folder."
)
