#!/usr/bin/env python3
"""Stand-in for an IBM i host, so that this library can be run and tested where no IBM i can be had.
It is not IBM i: on 127.0.0.1 it speaks just enough of the host server datastreams that jt400 uses
(../shared/ibmi-host.md): the port mapper (449), the sign-on server (8476) and the remote command
server (8475). It accepts any user id and password, and every command with no effect; QSYS/QWCRTVCA
answers a job name; LCI006, a licence server, always refuses."""
import socketserver, struct, threading

PORTS = {b'as-signon': 8476, b'as-rmtcmd': 8475}
CCSID, VERSION = 37, 0x00070500  # the host's CCSID (cp037) and server version


def item(cp, value):
	return struct.pack('>IH', 6 + len(value), cp) + value


def text(value, length):
	return value.ljust(length).encode('cp037')


def zero_packed(length):
	return bytes(length - 1) + b'\x0f'


def lci006(inputs):
	"""Holds no licence: refuses every application."""
	application = inputs[0].decode('cp037').strip()
	return {6: text('No licence for application ' + application, 80), 7: text('01', 2), 8: text('', 300),
			9: zero_packed(5), 10: zero_packed(3)}


PROGRAMS = {'QWCRTVCA': lambda inputs: {0: bytes(20) + text('QZRCSRVS  QUSER     000001', 26)}, 'LCI006': lci006}


def call_program(data):
	count, offset, inputs, params = struct.unpack('>H', data[41:43])[0], 43, [], []
	for _ in range(count):
		length, _, max_length, usage = struct.unpack('>IHIH', data[offset:offset + 12])
		inputs.append(data[offset + 12:offset + length].ljust(max_length, b'\0'))
		params.append((max_length, usage % 10 in (2, 3)))
		offset += length
	outputs = PROGRAMS[data[20:30].decode('cp037').strip()](inputs)
	reply = struct.pack('>HH', 0, 0)
	for i, (max_length, output) in enumerate(params):
		if output:
			reply += struct.pack('>IHIH', 12 + max_length, 0x1103, max_length, 12) + outputs.get(i, inputs[i])[:max_length]
	return reply


ANSWERS = {  # request id: (reply id, reply body)
	0x7003: (0xF003, lambda data: bytes(4) + item(0x1101, struct.pack('>I', VERSION)) + item(0x1102, bytes(2)) + item(0x1103, bytes(8))),
	0x7004: (0xF004, lambda data: bytes(4) + item(0x1114, struct.pack('>I', CCSID))),
	0x7001: (0xF001, lambda data: bytes(12)),
	0x7002: (0xF002, lambda data: bytes(4)),
	0x1001: (0x8001, lambda data: struct.pack('>HI4sIH', 0, CCSID, '2924'.encode('cp037'), VERSION, 0)),
	0x1002: (0x8002, lambda data: struct.pack('>HH', 0, 0)),
	0x1003: (0x8003, call_program),
}


class PortMapper(socketserver.BaseRequestHandler):
	def handle(self):
		self.request.sendall(b'+' + struct.pack('>I', PORTS.get(self.request.recv(64), 0)))


class HostServer(socketserver.StreamRequestHandler):
	def handle(self):
		while True:
			header = self.rfile.read(20)
			if len(header) < 20:
				return
			data = header + self.rfile.read(struct.unpack('>I', header[:4])[0] - 20)
			request = struct.unpack('>H', data[18:20])[0]
			if request in ANSWERS:
				reply, answer = ANSWERS[request]
				body = answer(data)
				self.wfile.write(struct.pack('>IH', 20 + len(body), 0) + data[6:8] + bytes(4) + data[12:16] + struct.pack('>HH', 0, reply) + body)


class Server(socketserver.ThreadingTCPServer):
	allow_reuse_address = True
	daemon_threads = True


if __name__ == '__main__':
	servers = [Server(('127.0.0.1', 449), PortMapper)] + [Server(('127.0.0.1', port), HostServer) for port in PORTS.values()]
	for server in servers[1:]:
		threading.Thread(target=server.serve_forever, daemon=True).start()
	print('IBM i stand-in listening on 127.0.0.1 ports 449, 8476, 8475', flush=True)
	servers[0].serve_forever()
