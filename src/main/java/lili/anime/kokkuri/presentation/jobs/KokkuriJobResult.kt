package lili.anime.kokkuri.presentation.jobs

/**
 * Tags run()'s Int result as one of SUCCESS, ERROR or RETRY.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class KokkuriJobResult

/**
 * Only RETRY changes what the service does; SUCCESS and ERROR both finish without rescheduling.
 */
const val SUCCESS = 0 // fromJob Ok
const val ERROR = 1 // fromJob Error
const val RETRY = 2 // fromJob Retry

/*
0 Ok
1 Error
2 Retry
 */
