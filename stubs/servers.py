# Stand-in for LauncherDownloader's two servers behind an HTTP proxy (Basic authentication with USER and PASS):
# TLS tunnels to their hosts serve FOLDER/<host>/<path>. Usage: python3 stubs/servers.py FOLDER PORT [USER PASS]
import base64, os, ssl, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

root, port = sys.argv[1], int(sys.argv[2])
auth = 'Basic ' + base64.b64encode(':'.join(sys.argv[3:5]).encode()).decode() if len(sys.argv) > 4 else None
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(os.path.join(root, 'cert.pem'), os.path.join(root, 'key.pem'))


class Files(BaseHTTPRequestHandler):
    def do_GET(self):
        path = os.path.join(root, self.headers['Host'].split(':')[0], self.path.split('?')[0].lstrip('/'))
        if not os.path.isfile(path):
            return self.send_error(404)
        with open(path, 'rb') as f:
            data = f.read()
        self.send_response(200)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


class Proxy(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_CONNECT(self):
        if auth and self.headers['Proxy-Authorization'] != auth:
            self.send_response(407)
            self.send_header('Proxy-Authenticate', 'Basic realm="stand-in"')
            self.send_header('Content-Length', '0')
            return self.end_headers()
        self.close_connection = True
        if self.path not in ('www.dropbox.com:443', 'files.mirror.example:443'):
            return self.send_error(403)
        self.send_response(200)
        self.end_headers()
        with tls.wrap_socket(self.connection, server_side=True) as connection:
            Files(connection, self.client_address, self.server)


print('listening on 127.0.0.1:%d' % port, flush=True)
ThreadingHTTPServer(('127.0.0.1', port), Proxy).serve_forever()
