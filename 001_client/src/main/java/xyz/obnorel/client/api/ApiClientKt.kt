package xyz.obnorel.client.api

// Upper bound on the number of move proofs.
private const val MAX_MOVE_PROOFS = 2
