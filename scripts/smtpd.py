"""Mail server for com.fe.email.SendMail on this machine (aiosmtpd from Debian).

SMTPS (TLS from the first byte) on 127.0.0.1, AUTH LOGIN/PLAIN with one account; each mail
received is kept as a file in a Maildir (new/).
Usage: python3 smtpd.py PORT CERT KEY MAILDIR USER PASSWORD
"""
import ssl
import sys
import threading

from aiosmtpd.controller import Controller
from aiosmtpd.handlers import Mailbox
from aiosmtpd.smtp import AuthResult, LoginPassword

port, cert, key, maildir, user, password = sys.argv[1:7]


def authenticate(server, session, envelope, mechanism, auth_data):
	ok = (isinstance(auth_data, LoginPassword)
		and auth_data.login.decode() == user and auth_data.password.decode() == password)
	return AuthResult(success=ok)


context = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
context.load_cert_chain(cert, key)
# The TLS is the connection's own (SMTPS), so AUTH needs no STARTTLS first.
controller = Controller(Mailbox(maildir), hostname="127.0.0.1", port=int(port), ssl_context=context,
	authenticator=authenticate, auth_required=True, auth_require_tls=False)
controller.start()
print("SMTPS on 127.0.0.1:%s, mails in %s" % (port, maildir), flush=True)
threading.Event().wait()
