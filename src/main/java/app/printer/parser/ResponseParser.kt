package app.printer.parser

import app.printer.session.CommandFrame

/**
 * A request for the printer's model name and the parser of its reply.
 */
abstract class ResponseParser : CommandFrame {
    /** The model name, set once a reply parsed. */
    var modelName: String? = null
        protected set
}
