package xyz.obnorel.client.api

// Upper bound on the number of move proofs.
internal const val MAX_MOVE_PROOFS = 2
