package ru.welteria.vpn.net

/** Ошибка API: [code] — код сервера или клиента, message — готовый текст для человека. */
class ApiError(val code: String, message: String) : Exception(message)
