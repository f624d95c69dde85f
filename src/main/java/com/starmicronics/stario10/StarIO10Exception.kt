package com.starmicronics.stario10

/**
 * Base of every exception the library throws; errorCode is set where the cause has a code.
 */
open class StarIO10Exception(message: String, val errorCode: StarIO10ErrorCode? = null) : Exception(message)

class StarIO10ArgumentException(message: String) : StarIO10Exception(message)

class StarIO10BadResponseException(message: String) : StarIO10Exception(message)

class StarIO10CommunicationException(message: String) : StarIO10Exception(message)

class StarIO10IllegalHostDeviceStateException(message: String, errorCode: StarIO10ErrorCode) : StarIO10Exception(message, errorCode)

class StarIO10InUseException(message: String) : StarIO10Exception(message)

class StarIO10InvalidOperationException(message: String) : StarIO10Exception(message)

class StarIO10NotFoundException(message: String) : StarIO10Exception(message)

/**
 * The printer could not print; status is the printer status that showed it, where one was read.
 */
class StarIO10UnprintableException(
    message: String,
    errorCode: StarIO10ErrorCode? = null,
    val status: StarPrinterStatus? = null,
) : StarIO10Exception(message, errorCode)
