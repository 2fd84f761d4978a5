package lili.anime.kokkuri.presentation.jobs

/**
 * Tags run()'s Int result as one of SUCCESS, ERROR or RETRY.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class KokkuriJobResult
