package ru.welteria.vpn.net

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import ru.welteria.vpn.ui.t

/** Понятное сообщение ошибки для приложения: без технических кодов, стектрейсов и IP. */
fun humanError(error: Throwable?): String = when (error) {
    // Branch order matters: UnknownHostException, SocketTimeoutException, ConnectException,
    // NoRouteToHostException and SSLException are all IOException subclasses, so they must come
    // before the generic IOException branch or they would never match.
    null -> t("Что-то пошло не так")
    is ApiError -> error.message ?: t("Сервер ответил ошибкой")
    is UnknownHostException -> t("Нет интернета - проверьте подключение")
    is SocketTimeoutException -> t("Сервер не отвечает")
    is ConnectException, is NoRouteToHostException -> t("Сервер не отвечает")
    is SSLException -> t("Не удалось установить защищённое соединение")
    is IOException -> t("Нет связи с сервером")
    else -> hideDetails(error.message)
}

/**
 * Если в тексте мелькают технические детали вроде IP-адреса, имени класса исключения
 * или названия протокола, подменяем всё сообщение одной нейтральной фразой.
 */
fun hideDetails(raw: String?): String {
    val text = raw?.trim().orEmpty()
    // A null or whitespace-only message gets the generic phrase.
    if (text.isEmpty()) return t("Что-то пошло не так")
    val isTechnical = Regex("""\d{1,3}(\.\d{1,3}){3}""").containsMatchIn(text) ||
            text.contains("tunnel", ignoreCase = true) ||
            text.contains("backend", ignoreCase = true) ||
            text.contains("Exception", ignoreCase = true) ||
            text.contains("wireguard", ignoreCase = true) ||
            text.contains("awg", ignoreCase = true) ||
            text.contains("null", ignoreCase = true)
    // One hit replaces the whole message; nothing is partially masked.
    return if (isTechnical) t("Не удалось подключиться к серверу") else text
}
